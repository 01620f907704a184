/*
 * Binds one ContributorBean to a list row showing avatar, nickname, contribution text and a
 * divider that is hidden on the first row. The adapter uses it for every ContributorBean entry,
 * and each row click is forwarded to the listener given to the constructor, which the activity
 * implements. How the avatar is loaded depends on whether the device is online and whether the
 * user has an avatar.
 */
package tech.quamerel.judourili.ui.contributor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ContributorBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class ContributorsItemBinder(
    private val clickListener: OnContributorClickListener
) : ItemViewBinder<ContributorBean, ContributorsItemBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.layout_contributors_item, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: ContributorBean) {
        // Set on every bind so a recycled holder reports its current item, not the one it showed
        // before.
        holder.itemView.setOnClickListener { clickListener.onContributorClick(item) }

        /*
         * 用户头像
         */
        val cornerRadius = SizeUtils.dp2px(23f)
        // Center crop first, then rounded corners of 23dp in pixels, e.g. 69px at density 3.0.
        val requestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRadius))
        // While offline, only the default avatar is shown.
        if (NetworkUtils2.isConnected(holder.itemView.context)) {
            // Online with an avatar: the thumbnail URL from ImageSaveUtils is loaded, the default
            // avatar serves as the quick thumbnail, and a failed load also falls back to it.
            if (!item.user?.avatar.isNullOrEmpty()) {
                val url = ImageSaveUtils.getThumbnailUrl(item.user!!.avatar, 4)
                val thumbnailRequest = Glide.with(holder.itemView.context).load(R.drawable.ic_default_avatar)
                        .apply(requestOptions)
                Glide.with(holder.itemView.context).load(url)
                        .placeholder(R.drawable.img_head_placeholder).error(R.drawable.ic_default_avatar)
                        .apply(requestOptions)
                        .thumbnail(thumbnailRequest)
                        .into(holder.avatarView)
            } else {
                // Online but no avatar, and the offline branch below, both load the bundled
                // default with the same rounded transform.
                Glide.with(holder.itemView.context).load(R.drawable.ic_default_avatar)
                        .apply(requestOptions).into(holder.avatarView)
            }
        } else {
            Glide.with(holder.itemView.context).load(R.drawable.ic_default_avatar)
                    .apply(requestOptions).into(holder.avatarView)
        }

        /*
         * 用户昵称
         */
        val nickname = item.user?.nickname ?: ""
        // Falls back to an empty string so a recycled row never keeps a previous nickname.
        holder.nicknameView.text = nickname

        /*
         * 贡献内容
         */
        val content = item.content
        // Same empty-string fallback for the contribution text.
        holder.stateView.text = content ?: ""

        /*
         * 分割线
         */
        if (item.firstItem) {
            // Both branches set visibility, because a recycled holder may carry the state of a
            // previous row.
            holder.lineView.visibility = View.GONE
        } else {
            holder.lineView.visibility = View.VISIBLE
        }
    }

    /**
     * Views are looked up once when the holder is created and reused on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: ImageView = itemView.findViewById(R.id.iv_contributors_item_avatar)
        val nicknameView: TextView = itemView.findViewById(R.id.tv_contributors_item_nickname)
        val stateView: TextView = itemView.findViewById(R.id.tv_contributors_item_state)
        val lineView: View = itemView.findViewById(R.id.view_contributors_item_line)
    }

    /**
     * The contributor is nullable here; the activity's implementation returns early when it or its
     * user is null.
     */
    interface OnContributorClickListener {
        fun onContributorClick(contributor: ContributorBean?)
    }
}
