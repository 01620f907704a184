/*
 * Fills one row of a RecyclerView list (MultiType's ItemViewBinder) from an ActivityBean, showing
 * who acted on what. The binder inflates the row and hands its optional listener to each
 * ViewHolder. The holder finds its views and sets its click handlers once, in init. bind then
 * stores the current item and fills the actor half (name, time, member crown, color, avatar) and
 * the object half, chosen by activityType: 1 user, 2 author, 3 reference, anything else blank.
 * Both images load through Glide, falling back to local drawables when there is no URL or no
 * network.
 */
package tech.quamerel.judourili.ui.activity

import android.graphics.Color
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
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.util.onClick
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ActivityBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * The listener is nullable and is passed unchanged to every holder; when it is null, every click
 * in the row does nothing.
 */
class ActivityFollowListItemBinder(private val listener: ActivityItemListener?) : ItemViewBinder<ActivityBean, ActivityFollowListItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: ActivityBean) {
        // Rows are recycled, so bind must reset every view that a previous item may have changed,
        // not only fill in the new values.
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        val root: View = inflater.inflate(R.layout.layout_activity_follow_item, parent, false)
        return ViewHolder(root, listener)
    }

    class ViewHolder(itemView: View, private val listener: ActivityItemListener?) : RecyclerView.ViewHolder(itemView) {

        /**
         * This is null until the first bind, so a click before then sends null to onUserClicked or
         * matches no activityType case.
         */
        private var activityBean: ActivityBean? = null

        private val container: ConstraintLayout = itemView.findViewById(R.id.cl_activity_follow_container)

        private val actorAvatar: ImageView = itemView.findViewById(R.id.iv_activity_follow_actor_avatar)

        private val actorName: TextView = itemView.findViewById(R.id.tv_activity_follow_actor_name)

        private val crownIcon: ImageView = itemView.findViewById(R.id.iv_activity_follow_crown)

        private val actionType: TextView = itemView.findViewById(R.id.tv_activity_follow_action_type)

        private val actionObject: TextView = itemView.findViewById(R.id.tv_activity_follow_action_object)

        private val actorTime: TextView = itemView.findViewById(R.id.tv_activity_follow_actor_time)

        private val objectAvatar: ImageView = itemView.findViewById(R.id.iv_activity_follow_object_avatar)

        private val objectName: TextView = itemView.findViewById(R.id.tv_activity_follow_object_name)

        private val objectFollowCount: TextView = itemView.findViewById(R.id.tv_activity_follow_object_follow_count)

        private val objectIcon: ImageView = itemView.findViewById(R.id.iv_activity_follow_object_icon)

        /**
         * This 18dp radius rounds only the actor avatar; the object image uses cornerRadius for
         * types 1, 2 and unknown, and referenceCornerRadius for type 3.
         */
        private val avatarCornerRadius = SizeUtils.dp2px(18F)

        private val cornerRadius = SizeUtils.dp2px(15F)

        private val referenceCornerRadius = SizeUtils.dp2px(4F)

        /**
         * This is the start padding of actionType; the 28dp memberPadding is applied while the
         * crown is visible, and this 4dp value otherwise.
         */
        private val defaultPadding = SizeUtils.dp2px(4F)

        private val memberPadding = SizeUtils.dp2px(28F)

        init {
            // The width is fixed once per holder from the screen width; for example, a 1080px
            // screen at density 3 gives 1080 - 492 = 588px as the name's maximum width.
            actorName.maxWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(164F)

            objectName.maxWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(120F)

            // The whole row opens the object of the activity (user, author or reference, picked by
            // activityType); any other type does nothing. activityBean is read at click time, so
            // the listener gets whichever item was bound last.
            container.onClick {
                when (activityBean?.activityType) {
                    1 -> listener?.onUserClicked(activityBean?.user)

                    2 -> listener?.onAuthorClicked(activityBean?.author)

                    3 -> listener?.onReferenceClicked(activityBean?.reference)
                }
            }

            // All actor-side views (avatar, name, action texts, time) open the actor, not the
            // activity's object.
            actorAvatar.onClick { listener?.onUserClicked(activityBean?.actor) }

            actorName.onClick { listener?.onUserClicked(activityBean?.actor) }

            crownIcon.onClick { listener?.onRetry() }

            actionType.onClick { listener?.onUserClicked(activityBean?.actor) }

            actionObject.onClick { listener?.onUserClicked(activityBean?.actor) }

            actorTime.onClick { listener?.onUserClicked(activityBean?.actor) }

            // Only a type 1 row reacts to this icon; on author or reference rows the verified
            // badge click does nothing.
            objectIcon.onClick {
                when (activityBean?.activityType) {
                    1 -> listener?.onRetry()
                }
            }
        }

        fun bind(activityBean: ActivityBean) {
            // The item is stored first, so the click handlers set in init see this item from now
            // on.
            this.activityBean = activityBean

            // The empty-string fallbacks clear text left over from whatever item this recycled row
            // showed before.
            actorName.text = activityBean.actor?.nickname ?: ""

            actionType.text = activityBean.actionTypeString ?: ""

            actionObject.text = activityBean.actionObjectString ?: ""

            actorTime.text = activityBean.timeString ?: ""

            objectFollowCount.text = activityBean.followCountString ?: ""

            // Both branches set crown visibility, actionType padding and name color, so member
            // styling never carries over to a non-member row.
            if (activityBean.actor?.isMember == true) {
                crownIcon.visibility = View.VISIBLE
                val isYearMember = activityBean.actor?.isYearMember == true
                crownIcon.setImageResource(UserSessionUtil.getMemberBadgeRes(isYearMember))

                actionType.setPadding(memberPadding, 0, 0, 0)

                val nicknameColor = activityBean.actor?.nicknameColor
                if (nicknameColor.isNullOrEmpty()) {
                    actorName.setTextColor(Color.parseColor("#333333"))
                } else {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, so nicknameColor must be a color string it accepts, such as
                    // "#RRGGBB".
                    actorName.setTextColor(Color.parseColor(nicknameColor))
                }
            } else {
                crownIcon.visibility = View.GONE

                actionType.setPadding(defaultPadding, 0, 0, 0)

                actorName.setTextColor(Color.parseColor("#333333"))
            }

            // Every view is set whether or not the network is available; offline, both avatars
            // below load local drawables instead of network URLs.
            val isOnline = NetworkUtils2.isNetworkAvailable(itemView.context)

            // The image is center-cropped first, then its corners are rounded, so the rounding
            // applies to the cropped square.
            val requestOptions = RequestOptions().transforms(CenterCrop(), RoundedCorners(avatarCornerRadius))
            // This local request serves as the thumbnail, so the rounded placeholder shows at once
            // while the network image loads.
            val placeholderRequest = Glide.with(itemView.context).load(R.drawable.img_head_placeholder).apply(requestOptions)
            // No avatar URL, or no network, means the default avatar is loaded directly, with no
            // network request.
            if (activityBean.actor?.avatar.isNullOrEmpty() || !isOnline) {
                Glide.with(itemView.context).load(R.drawable.ic_default_avatar).apply(requestOptions).into(actorAvatar)
            } else {
                val sourceUrl = ImageSaveUtils.getThumbnailUrl(activityBean.actor?.avatar, 4)
                Glide.with(itemView.context)
                        .load(sourceUrl)
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.ic_default_avatar)
                        .apply(requestOptions).thumbnail(placeholderRequest)
                        .into(actorAvatar)
            }

            // These are vals assigned once in each branch, so every activityType case, including
            // else, must set all three or the code won't compile.
            val currentCornerRadius: Int
            val imageUrl: String?
            val errorPlaceholder: Int
            // Every branch sets objectName text, color and objectIcon visibility, again so a
            // recycled row keeps nothing from the previous type.
            when (activityBean.activityType) {
                1 -> {
                    currentCornerRadius = cornerRadius

                    // Users show their avatar, while authors and references show a cover image.
                    imageUrl = activityBean.user?.avatar

                    objectName.text = activityBean.user?.nickname ?: ""

                    // Member users get a crown badge and a nickname color, both worked out in the
                    // same way as for the actor above.
                    if (activityBean.user?.isMember == true) {
                        objectIcon.visibility = View.VISIBLE
                        val isYearMember = activityBean.user?.isYearMember == true
                        objectIcon.setImageResource(UserSessionUtil.getMemberBadgeRes(isYearMember))

                        val nicknameColor = activityBean.user?.nicknameColor
                        if (nicknameColor.isNullOrEmpty()) {
                            objectName.setTextColor(Color.parseColor("#333333"))
                        } else {
                            objectName.setTextColor(Color.parseColor(nicknameColor))
                        }
                    } else {
                        objectIcon.visibility = View.GONE

                        objectName.setTextColor(Color.parseColor("#333333"))
                    }

                    // Users and authors fall back to the default avatar; references and unknown
                    // types fall back to the head placeholder.
                    errorPlaceholder = R.drawable.ic_default_avatar
                }

                2 -> {
                    currentCornerRadius = cornerRadius

                    imageUrl = activityBean.author?.cover

                    objectName.text = activityBean.author?.name ?: ""
                    if (activityBean.author?.isVerified == true) {
                        objectIcon.visibility = View.VISIBLE
                        objectIcon.setImageResource(R.drawable.ic_source_verified_home)
                    } else {
                        objectIcon.visibility = View.GONE
                    }

                    objectName.setTextColor(Color.parseColor("#333333"))

                    errorPlaceholder = R.drawable.ic_default_avatar
                }

                3 -> {
                    // References get the 4dp radius, so their cover shows almost square, while the
                    // 15dp radius rounds user and author images.
                    currentCornerRadius = referenceCornerRadius

                    imageUrl = activityBean.reference?.cover

                    objectName.text = activityBean.reference?.name ?: ""
                    if (activityBean.reference?.isVerified == true) {
                        objectIcon.visibility = View.VISIBLE
                        objectIcon.setImageResource(R.drawable.ic_source_verified_home)
                    } else {
                        objectIcon.visibility = View.GONE
                    }

                    objectName.setTextColor(Color.parseColor("#333333"))

                    errorPlaceholder = R.drawable.img_head_placeholder
                }

                else -> {
                    currentCornerRadius = cornerRadius

                    imageUrl = null

                    objectName.text = ""
                    objectIcon.visibility = View.GONE
                    objectName.setTextColor(Color.parseColor("#333333"))

                    errorPlaceholder = R.drawable.img_head_placeholder
                }
            }

            // These options repeat the actor's image setup, but with the radius chosen by
            // activityType, so each type gets its own rounding.
            val requestOptions1 = RequestOptions().transforms(CenterCrop(), RoundedCorners(currentCornerRadius))
            // The thumbnail here is the same drawable used as the error image, so a failed load
            // leaves the image the row showed while loading.
            val placeholderRequest1 = Glide.with(itemView.context).load(errorPlaceholder).apply(requestOptions1)
            // A null or empty URL, which is always the case for unknown types, or no network,
            // loads errorPlaceholder without a network request.
            if (imageUrl.isNullOrEmpty() || !isOnline) {
                Glide.with(itemView.context).load(errorPlaceholder).apply(requestOptions1).into(objectAvatar)
            } else {
                val sourceUrl = ImageSaveUtils.getThumbnailUrl(imageUrl, 4)
                Glide.with(itemView.context)
                        .load(sourceUrl)
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(errorPlaceholder)
                        .apply(requestOptions1).thumbnail(placeholderRequest1)
                        .into(objectAvatar)
            }
        }
    }
}
