/*
 * Renders one row of a profile settings list from a SettingBean: a title from a string resource,
 * an optional subtitle, top padding on the first row and no divider after the last. Taps on the
 * content area go to the ProfileItemClickListener with the bound item. Rows titled avatar or
 * profile banner also show an image, taken in order from a local file, then a remote URL loaded
 * through Glide, then a default. Every other row hides the image. Because holders are recycled,
 * each property is set in both branches on every bind so no state from a previous item remains.
 */
package tech.quamerel.judourili.ui.auth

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
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SettingBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil

class ProfileItemBinder(private val listener: ProfileItemClickListener) : me.drakeet.multitype.ItemViewBinder<SettingBean, ProfileItemBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: SettingBean) {
        // The listener is replaced on every bind so that it captures the item now shown, not the
        // one the holder first displayed.
        holder.getContentLayout().setOnClickListener {
            listener.onItemClick(item)
        }
        if (item.firstRow) {
            // Only the first row gets 10dp of top padding; the else branch clears padding left
            // over from a recycled first row.
            holder.itemView.setPadding(0, SizeUtils.dp2px(10f), 0, 0)
        } else {
            holder.itemView.setPadding(0, 0, 0, 0)
        }
        if (item.lastRow) {
            holder.getDividerLine().visibility = View.GONE
        } else {
            holder.getDividerLine().visibility = View.VISIBLE
        }
        if (item.title != null) {
            // title holds a string resource id, which is why the same field is compared with
            // R.string.avatar and R.string.profile_banner below.
            holder.getTitleText().setText(item.title!!)
        } else {
            holder.getTitleText().text = ""
        }
        if (item.subtitle != null) {
            holder.getSubtitleText().visibility = View.VISIBLE
            holder.getSubtitleText().text = item.subtitle
        } else {
            holder.getSubtitleText().visibility = View.GONE
        }
        if (item.title == R.string.avatar) {
            // A local file is loaded at any time; other images only when the network is available.
            if (!item.localPath.isNullOrEmpty() || NetworkUtils2.isAvailable(holder.itemView.context)) {
                holder.getAvatarImage().setBackgroundColor(Color.TRANSPARENT)
                // Avatar images are center-cropped and rounded with 15dp corners.
                val defaultOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(15f)))
                holder.getAvatarImage().visibility = View.VISIBLE
                // A local path is used before a remote URL, even when both are set.
                if (!item.localPath.isNullOrEmpty()) {
                    Glide.with(holder.itemView.context).load(item.localPath).apply(defaultOptions).into(holder.getAvatarImage())
                } else if (!item.imageUrl.isNullOrEmpty()) {
                    // The remote avatar is loaded from the URL returned by getThumbnailUrl with
                    // argument 4, with the default avatar as placeholder and error image.
                    val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(item.imageUrl, 4)
                    // This is the thumbnail request: the default avatar, with the same transform,
                    // is shown until the remote image arrives.
                    val thumbnailRequest = Glide.with(holder.itemView.context).load(R.drawable.ic_default_avatar).apply(defaultOptions)
                    Glide.with(holder.itemView.context).load(thumbnailUrl)
                            .placeholder(R.drawable.ic_default_avatar)
                            .error(R.drawable.ic_default_avatar)
                            .apply(defaultOptions)
                            .thumbnail(thumbnailRequest)
                            .into(holder.getAvatarImage())
                } else {
                    Glide.with(holder.itemView.context).load(R.drawable.ic_default_avatar).apply(defaultOptions).into(holder.getAvatarImage())
                }
            } else {
                // Offline with no local file, the default avatar is shown and the URL is not
                // tried.
                holder.getAvatarImage().setBackgroundColor(Color.TRANSPARENT)
                holder.getAvatarImage().visibility = View.VISIBLE
                Glide.with(holder.itemView.context).load(R.drawable.ic_default_avatar).apply(RequestOptions().transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(15f)))).into(holder.getAvatarImage())
            }
        } else if (item.title == R.string.profile_banner) {
            if (!item.localPath.isNullOrEmpty() || NetworkUtils2.isAvailable(holder.itemView.context)) {
                // Banner images are center-cropped only, without rounded corners.
                val defaultOptions = RequestOptions().transform(CenterCrop())
                holder.getAvatarImage().visibility = View.VISIBLE
                if (!item.localPath.isNullOrEmpty()) {
                    holder.getAvatarImage().setBackgroundColor(Color.TRANSPARENT)
                    Glide.with(holder.itemView.context).load(item.localPath).apply(defaultOptions).into(holder.getAvatarImage())
                } else if (!item.imageUrl.isNullOrEmpty()) {
                    holder.getAvatarImage().setBackgroundColor(Color.TRANSPARENT)
                    val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(item.imageUrl, 4)
                    // The banner thumbnail and fallbacks use img_head_placeholder rather than the
                    // avatar drawable.
                    val thumbnailRequest = Glide.with(holder.itemView.context).load(R.drawable.img_head_placeholder).apply(defaultOptions)
                    Glide.with(holder.itemView.context).load(thumbnailUrl)
                            .placeholder(R.drawable.img_head_placeholder)
                            .error(R.drawable.img_head_placeholder)
                            .apply(defaultOptions)
                            .thumbnail(thumbnailRequest)
                            .into(holder.getAvatarImage())
                } else {
                    // A banner with neither a local path nor a URL falls back to a background
                    // chosen from the login time.
                    holder.setDefaultAvatar()
                }
            } else {
                holder.getAvatarImage().visibility = View.VISIBLE
                // Offline with no local file, the banner also gets the login-time background.
                holder.setDefaultAvatar()
            }
        } else {
            // Rows other than avatar and banner hide the image entirely.
            holder.getAvatarImage().visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.layout_profile_item, parent, false))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val contentLayout: ConstraintLayout = itemView.findViewById(R.id.cl_profile_item_content)
        private val avatarImage: ImageView = itemView.findViewById(R.id.iv_profile_avatar)
        private val titleText: TextView = itemView.findViewById(R.id.tv_profile_title)
        private val subtitleText: TextView = itemView.findViewById(R.id.tv_profile_subtitle)
        private val dividerLine: View = itemView.findViewById(R.id.view_profile_item_line)

        /**
         * These getters let the binder set all row state from outside the holder.
         */
        fun getContentLayout(): ConstraintLayout = contentLayout
        fun getAvatarImage(): ImageView = avatarImage
        fun getTitleText(): TextView = titleText
        fun getSubtitleText(): TextView = subtitleText
        fun getDividerLine(): View = dividerLine

        /**
         * Picks one of ten default backgrounds from the last digit of the last login time. For
         * example, 1700000000007 gives remainder 7 and img_user_default_bg_7, so the choice stays
         * the same until that time changes.
         */
        fun setDefaultAvatar() {
            val time = UserSessionUtil.getLastLoginTime()
            val remainder = (time % 10).toInt()
            when (remainder) {
                0 -> {
                    avatarImage.setImageResource(R.drawable.img_user_default_bg_0)
                }
                1 -> {
                    avatarImage.setImageResource(R.drawable.img_user_default_bg_1)
                }
                2 -> {
                    avatarImage.setImageResource(R.drawable.img_user_default_bg_2)
                }
                3 -> {
                    avatarImage.setImageResource(R.drawable.img_user_default_bg_3)
                }
                4 -> {
                    avatarImage.setImageResource(R.drawable.img_user_default_bg_4)
                }
                5 -> {
                    avatarImage.setImageResource(R.drawable.img_user_default_bg_5)
                }
                6 -> {
                    avatarImage.setImageResource(R.drawable.img_user_default_bg_6)
                }
                7 -> {
                    avatarImage.setImageResource(R.drawable.img_user_default_bg_7)
                }
                8 -> {
                    avatarImage.setImageResource(R.drawable.img_user_default_bg_8)
                }
                9 -> {
                    avatarImage.setImageResource(R.drawable.img_user_default_bg_9)
                }
                else -> {
                    avatarImage.setImageResource(R.drawable.img_user_default_bg_0)
                }
            }
        }
    }

    /**
     * Receives the bound SettingBean when the content area of a row is tapped.
     */
    interface ProfileItemClickListener {
        fun onItemClick(setting: SettingBean)
    }
}
