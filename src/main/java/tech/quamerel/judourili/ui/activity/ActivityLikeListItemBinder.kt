/*
 * Binds each ActivityBean in a multitype RecyclerView list as a "like" row: a header with the
 * actor's avatar, nickname, action text and time, and a card for the liked object with an optional
 * cover, title and summary. The binder inflates the row layout and passes its optional listener to
 * each ViewHolder. The ViewHolder sets its click handlers once in init, and they read the bean
 * that bind last stored, so a recycled row always reports its current item. The activityType code
 * picks both the clicked object and the card content, so a new type must be added to both when
 * blocks.
 */
package tech.quamerel.judourili.ui.activity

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
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import tech.quamerel.judourili.GlideApp
import tech.quamerel.judourili.util.onClick

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ActivityBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * The listener may be null, and then every click handler below does nothing.
 */
class ActivityLikeListItemBinder(private val listener: ActivityItemListener?) :
    ItemViewBinder<ActivityBean, ActivityLikeListItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: ActivityBean) {
        holder.bind(item)
    }

    /**
     * Inflating with attachToRoot set to false leaves attaching the view to RecyclerView.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view =
            inflater.inflate(R.layout.layout_activity_like_item, parent, false)
        return ViewHolder(view, listener)
    }

    class ViewHolder(itemView: View, private val listener: ActivityItemListener?) :
        RecyclerView.ViewHolder(itemView) {

        private val containerView: ConstraintLayout =
            itemView.findViewById(R.id.cl_activity_like_container)
        private val avatarView: ImageView = itemView.findViewById(R.id.iv_activity_like_actor_avatar)
        private val nicknameView: TextView = itemView.findViewById(R.id.tv_activity_like_actor_name)
        private val actionTypeView: TextView = itemView.findViewById(R.id.tv_activity_like_action_type)
        private val actionObjectView: TextView = itemView.findViewById(R.id.tv_activity_like_action_object)
        private val timeView: TextView = itemView.findViewById(R.id.tv_activity_like_actor_time)
        private val coverView: ImageView = itemView.findViewById(R.id.iv_activity_like_object_cover)
        private val titleView: TextView = itemView.findViewById(R.id.tv_activity_like_object_title)
        private val summaryView: TextView = itemView.findViewById(R.id.tv_activity_like_object_desc)

        /**
         * Corner radii are converted from dp to pixels once per holder, not on every bind.
         */
        private val avatarCornerRadius: Int = SizeUtils.dp2px(18f)
        private val coverCornerRadius: Int = SizeUtils.dp2px(4f)

        /**
         * Stays null until the first bind, and is replaced on each rebind; the click handlers read
         * it when tapped, not when they are set up.
         */
        private var activityBean: ActivityBean? = null

        init {
            // Caps the nickname width at the screen width minus 164dp; for example, a 1080px
            // screen at density 3 gives 1080 - 492 = 588px.
            nicknameView.maxWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(164f)
            // Types 4 and 9 open a sentence, 5 and 11 a status, 6 a diary, 10 a poem, 12 a
            // buzzword and 13 a post. Any other type, or a null bean, matches no branch and the
            // tap is ignored.
            containerView.onClick {
                when (activityBean?.activityType) {
                    4, 9 -> {
                        listener?.onSentenceClicked(activityBean?.sentence)
                    }
                    5, 11 -> {
                        listener?.onStatusClicked(activityBean?.status)
                    }
                    6 -> {
                        listener?.onDiaryClicked(activityBean?.diary)
                    }
                    10 -> {
                        listener?.onPoemClicked(activityBean?.poem)
                    }
                    12 -> {
                        listener?.onBuzzwordClicked(activityBean?.buzzword)
                    }
                    13 -> {
                        listener?.onPostClicked(activityBean?.post)
                    }
                }
            }
            // Every header view routes to the actor, even though nothing has been bound yet at
            // setup time.
            avatarView.onClick {
                listener?.onUserClicked(activityBean?.actor)
            }
            nicknameView.onClick {
                listener?.onUserClicked(activityBean?.actor)
            }
            actionTypeView.onClick {
                listener?.onUserClicked(activityBean?.actor)
            }
            actionObjectView.onClick {
                listener?.onUserClicked(activityBean?.actor)
            }
            timeView.onClick {
                listener?.onUserClicked(activityBean?.actor)
            }
        }

        /**
         * The bean is stored first, so the click handlers and the null checks below use this item
         * and not a recycled one.
         */
        fun bind(activityBean: ActivityBean) {
            this.activityBean = activityBean
            // A missing value becomes an empty string, so a recycled row never keeps text from its
            // previous item.
            nicknameView.text = activityBean.actor?.nickname ?: ""
            actionTypeView.text = activityBean.actionTypeString ?: ""
            actionObjectView.text = activityBean.actionObjectString ?: ""
            timeView.text = activityBean.timeString ?: ""

            // Images are only loaded when the context can still be used
            // Without network, the avatar shows the default image and the cover shows its
            // placeholder, while the cover visibility, title, summary and layout are still set.
            val networkAvailable = NetworkUtils2.isAvailable(itemView.context)

            // The avatar is centre-cropped and then rounded to 18dp.
            val avatarThumbRequestOptions = RequestOptions().transforms(
                CenterCrop(), RoundedCorners(avatarCornerRadius)
            )
                // The !! uses below rely on this check: activityBean was just assigned non-null,
                // and a non-empty avatar implies a non-null actor.
                if (networkAvailable && !this.activityBean?.actor?.avatar.isNullOrEmpty()) {
                    val avatarDefaultRequest =
                        Glide.with(itemView.context).load(R.drawable.ic_default_avatar)
                            .apply(avatarThumbRequestOptions)
                    // While the thumbnail URL loads, the default avatar shows as a low-cost
                    // thumbnail request. A load error also falls back to it.
                    Glide.with(itemView.context).load(
                        ImageSaveUtils.getThumbnailUrl(
                            this.activityBean!!.actor!!.avatar,
                            4
                        )
                    ).placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.ic_default_avatar).apply(avatarThumbRequestOptions)
                        .thumbnail(avatarDefaultRequest).into(avatarView)
                } else {
                    // The local default avatar goes through the same options, so it matches the
                    // rounded shape of remote avatars.
                    Glide.with(itemView.context).load(R.drawable.ic_default_avatar)
                        .apply(avatarThumbRequestOptions).into(avatarView)
                }

            // Only types 4, 9, 5, 11, 6 and 13 set this value. Sentences, statuses and diaries use
            // their first picture, and posts use their cover field.
            var coverUrl: String? = null

            //图片封面
            var hasCover = false
            val titleString: String
            val summaryString: String
            // Types 10 and 12 never set a cover, so hasCover stays false for them. Only types 10,
            // 12 and 13 can yield a title, which selects the two-line layout further down.
            when (this.activityBean?.activityType) {
                4,9 -> {
                    coverUrl = this.activityBean?.sentence?.pictures?.firstOrNull()?.url
                    summaryString = this.activityBean?.sentence?.content ?: ""
                    titleString = ""
                    hasCover = !coverUrl.isNullOrEmpty()
                }
                5,11 -> {
                    coverUrl = this.activityBean?.status?.pictures?.firstOrNull()?.url
                    summaryString = this.activityBean?.status?.content ?: ""
                    titleString = ""
                    hasCover = !coverUrl.isNullOrEmpty()
                }
                6 -> {
                    coverUrl = this.activityBean?.diary?.pictures?.firstOrNull()?.url
                    summaryString = this.activityBean?.diary?.content ?: ""
                    titleString = ""
                    hasCover = !coverUrl.isNullOrEmpty()
                }
                10 -> {
                    summaryString = this.activityBean?.poem?.summary ?: ""
                    titleString = this.activityBean?.poem?.title ?: ""
                }
                12 -> {
                    summaryString = this.activityBean?.buzzword?.summary ?: ""
                    titleString = this.activityBean?.buzzword?.title ?: ""
                }
                13 -> {
                    coverUrl = this.activityBean?.post?.cover
                    summaryString = this.activityBean?.post?.summary ?: ""
                    titleString = this.activityBean?.post?.title ?: ""
                    hasCover = !coverUrl.isNullOrEmpty()
                }
                else -> {
                    summaryString = ""
                    titleString = ""
                }
            }
            // The cover is shown only when a non-empty URL was found; a null or empty URL hides
            // it.
            if (hasCover) {
                coverView.visibility = View.VISIBLE
                val requestOptions = RequestOptions().transforms(
                    CenterCrop(), RoundedCorners(coverCornerRadius)
                )

                // The placeholder, with the same crop and 4dp corners, serves both as the offline
                // image and as the thumbnail while the remote cover loads.
                val defaultRequest = Glide.with(itemView.context).load(R.drawable.img_head_placeholder).apply(requestOptions)
                if (!networkAvailable) {
                    defaultRequest.into(coverView)
                } else {
                // The extra transform for WebpDrawable applies the centre crop to animated WebP
                // covers too, which the plain bitmap options do not cover.
                GlideApp.with(itemView.context).load(
                    ImageSaveUtils.getThumbnailUrl(
                        coverUrl,
                        4
                    )
                ).transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                    .placeholder(R.drawable.img_head_placeholder).error(R.drawable.img_head_placeholder).apply(requestOptions).thumbnail(defaultRequest).into(coverView)
                }
            } else {
                // GONE removes the cover's space from the layout, not just its image.
                coverView.visibility = View.GONE
            }
            // Without a title, the summary takes the title's place: up to 2 lines at a 20dp top
            // margin. With a title, the summary gets 1 line at 47dp. Both branches set every
            // value, so recycled rows never inherit the other layout.
            if (titleString.isEmpty()) {
                titleView.visibility = View.GONE
                summaryView.maxLines = 2
                // The params must be reassigned to summaryView, because that assignment is what
                // applies the new margin.
                val layoutParams = summaryView.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.topMargin = SizeUtils.dp2px(20F)
                summaryView.layoutParams = layoutParams
            } else {
                titleView.visibility = View.VISIBLE
                titleView.text = titleString
                summaryView.maxLines = 1
                val layoutParams = summaryView.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.topMargin = SizeUtils.dp2px(47F)
                summaryView.layoutParams = layoutParams
            }
            // The summary is set after the layout change, and in every case, so an empty string
            // clears old text.
            summaryView.text = summaryString

        }
    }
}
