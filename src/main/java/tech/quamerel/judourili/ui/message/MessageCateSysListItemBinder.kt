package tech.quamerel.judourili.ui.message

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.MessageBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * Binds a system announcement row. As with user rows, each branch sets both states because holders
 * are reused.
 */
class MessageCateSysListItemBinder(private val mClickListener: MessageActionListener) :
    ItemViewBinder<MessageBean, MessageCateSysListItemBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: MessageBean) {
        // Every item except the first gets a top gap of SizeUtils.dp2px(10F).
        if (item.firstItem) holder.itemView.setPadding(0, 0, 0, 0)
        else holder.itemView.setPadding(0, SizeUtils.dp2px(10F), 0, 0)
        // Without a scheme URL the bottom action bar is hidden and the container takes SizeUtils.dp2px(20F)
        // of bottom padding in its place. With one, that padding is reset to zero so the bar sits
        // flush.
        if (item.announcement?.schemeUrl.isNullOrEmpty()) {
            holder.bottom.visibility = View.GONE
            holder.container.setPadding(0, 0, 0, SizeUtils.dp2px(20F))
        } else {
            holder.bottom.visibility = View.VISIBLE
            // An empty button name falls back to the goto_detail string.
            if (item.announcement?.buttonName.isNullOrEmpty()) {
                holder.detail.text = StringUtils.getString(R.string.goto_detail)
            } else {
                holder.detail.text = item.announcement!!.buttonName
            }
            holder.container.setPadding(0, 0, 0, 0)
        }
        // When offline the avatar is left as last bound to this holder.
        if (NetworkUtils2.isNetworkAvailable(holder.itemView.context)) {
            val radius = SizeUtils.dp2px(18F)
            val options =
                RequestOptions().transform(CenterCrop(), RoundedCorners(radius))
            if (!item.sender?.avatar.isNullOrEmpty()) {
                val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(item.sender!!.avatar, 4)
                val sender = Glide.with(holder.itemView.context)
                    .load(R.drawable.ic_default_avatar).apply(options)
                Glide.with(holder.itemView.context).load(thumbnailUrl)
                    .placeholder(R.drawable.img_head_placeholder)
                    .error(R.drawable.ic_default_avatar).apply(options).thumbnail(sender)
                    .into(holder.avatar)
            } else {
                Glide.with(holder.itemView.context)
                    .load(R.drawable.ic_default_avatar).apply(options).into(holder.avatar)
            }
        }
        if (item.sender?.isMember == true) {
            holder.crown.visibility = View.VISIBLE
            holder.crown.setImageResource(UserSessionUtil.getMemberBadgeRes(item.sender?.isYearMember == true))
            // The colour rule matches user rows, but the default is #333333. A nicknameColor that
            // parseColor rejects throws.
            if (item.sender?.nicknameColor.isNullOrEmpty()) {
                holder.name.setTextColor(Color.parseColor("#333333"))
            } else {
                holder.name.setTextColor(Color.parseColor(item.sender!!.nicknameColor!!))
            }
        } else {
            holder.crown.visibility = View.GONE
            holder.name.setTextColor(Color.parseColor("#333333"))
        }
        holder.name.text = item.sender?.nickname ?: ""
        holder.time.text = item.timeString

        // The cover is shown whenever the announcement has one, but it is loaded only when online.
        // Offline it keeps the image last bound here.
        if (item.announcement?.cover.isNullOrEmpty()) {
            holder.cover.visibility = View.GONE
        } else {
            holder.cover.visibility = View.VISIBLE
            if (NetworkUtils2.isNetworkAvailable(holder.itemView.context)) {
                val coverUrl = ImageSaveUtils.getThumbnailUrl(item.announcement!!.cover, 1)
                Glide.with(holder.itemView.context)
                    .load(coverUrl)
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(holder.cover)
            }
        }
        // Empty content hides the text view instead of leaving a blank line.
        if (item.announcement?.content.isNullOrEmpty()) {
            holder.content.visibility = View.GONE
        } else {
            holder.content.visibility = View.VISIBLE
            holder.content.text = item.announcement!!.content
        }
        if (item.isRead == true) holder.redPoint.visibility = View.GONE else holder.redPoint.visibility = View.VISIBLE
        // Only the bottom bar reports a read, and the badge calls onRefresh. The avatar and
        // container get no listener in this row type.
        holder.bottom.setOnClickListener {
            mClickListener.onMessageRead(item)
        }
        holder.crown.setOnClickListener {
            mClickListener.onRefresh()
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_message_cate_sys_list_item, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ConstraintLayout = view.findViewById(R.id.cl_message_container)
        val avatar: ImageView = view.findViewById(R.id.iv_message_avatar)
        val redPoint: View = view.findViewById(R.id.view_message_red_point)
        val name: TextView = view.findViewById(R.id.tv_message_name)
        val crown: ImageView = view.findViewById(R.id.iv_message_crown)
        val time: TextView = view.findViewById(R.id.tv_message_time)
        val cover: ImageView = view.findViewById(R.id.iv_message_cover)
        val content: TextView = view.findViewById(R.id.tv_message_content)
        val bottom: ConstraintLayout = view.findViewById(R.id.cl_message_bottom)
        val detail: TextView = view.findViewById(R.id.tv_message_detail)
    }

}
