package tech.quamerel.judourili.ui.message

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils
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
 * Binds a user message row. Holders are reused across rows, so every branch sets both states of
 * each view it touches.
 */
class MessageCateListItemBinder(private val mClickListener: MessageActionListener) :
    ItemViewBinder<MessageBean, MessageCateListItemBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: MessageBean) {
        // The divider is hidden only for the first item.
        if (item.firstItem) holder.line.visibility = View.GONE
        else holder.line.visibility = View.VISIBLE
        // When offline no load is issued, and the avatar shows the default image.
        if (NetworkUtils2.isNetworkAvailable(holder.itemView.context)) {
            val radius = SizeUtils.dp2px(22.5F)
            val options =
                RequestOptions().transform(CenterCrop(), RoundedCorners(radius))
            // A missing or empty avatar goes straight to the default image. Otherwise the
            // thumbnail is requested, and a second request for the default avatar is passed in as
            // well.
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
        } else {
            Glide.with(holder.itemView.context).clear(holder.avatar)
            holder.avatar.setImageResource(R.drawable.ic_default_avatar)
        }
        if (item.sender?.isMember == true) {
            holder.crown.visibility = View.VISIBLE
            holder.crown.setImageResource(UserSessionUtil.getMemberBadgeRes(item.sender?.isYearMember == true))
            // Only members may carry a custom nickname colour. It must be a string
            // Color.parseColor accepts, such as #RRGGBB, or it throws. Everyone else gets black.
            if (item.sender?.nicknameColor.isNullOrEmpty()) {
                holder.name.setTextColor(Color.parseColor("#000000"))
            } else {
                holder.name.setTextColor(Color.parseColor(item.sender!!.nicknameColor!!))
            }
        } else {
            holder.crown.visibility = View.GONE
            holder.name.setTextColor(Color.parseColor("#000000"))
        }
        holder.name.text = item.sender?.nickname ?: ""
        holder.time.text = item.timeString
        holder.handle.text = item.notifyMessage
        if (item.isRead == true) holder.redPoint.visibility = View.GONE else holder.redPoint.visibility = View.VISIBLE
        // cateType 1 hides the quoted block and leaves its old text in place.
        if (item.cateType == 1) {
            holder.contentBg.visibility = View.GONE
        } else {
            holder.contentBg.visibility = View.VISIBLE
            // With no notifiable user this yields "@" alone, so detail starts with "@:".
            val nickname = "@%s".format(item.notifiable?.user?.nickname ?: "")
            val detail = "%s:%s".format(nickname, item.notifiable?.content ?: "")
            val spanString = SpannableString(detail)
            // The span ends at nickname.length + 1 so the ':' is coloured too. For example, "@Ann"
            // gives "@Ann:hi" and colours indices 0 to 4, which is "@Ann:".
            val color = Color.parseColor("#9FA6B9")
            // colour the "@nickname:" prefix
            spanString.setSpan(
                ForegroundColorSpan(color),
                0,
                nickname.length + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            holder.content.text = spanString
        }
        // Listeners are reset on every bind so each click reports the item currently shown. The
        // avatar goes to the user, the row marks read, the quote opens the message, and the badge
        // refreshes.
        holder.avatar.setOnClickListener {
            mClickListener.onUserClick(item.sender)
        }
        holder.container.setOnClickListener {
            mClickListener.onMessageRead(item)
        }
        holder.contentBg.setOnClickListener {
            mClickListener.onMessageClick(item)
        }
        holder.crown.setOnClickListener {
            mClickListener.onRefresh()
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_message_cate_list_item, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val line = view.findViewById<View>(R.id.view_message_line)
        val container: ConstraintLayout = view.findViewById(R.id.cl_message_container)
        val avatar: ImageView = view.findViewById(R.id.iv_message_avatar)
        val redPoint: View = view.findViewById(R.id.view_message_red_point)
        val name: TextView = view.findViewById(R.id.tv_message_name)
        val handle: TextView = view.findViewById(R.id.tv_message_handle)
        val crown: ImageView = view.findViewById(R.id.iv_message_crown)
        val time: TextView = view.findViewById(R.id.tv_message_time)
        val contentBg: ConstraintLayout = view.findViewById(R.id.cl_message_content_bg)
        val content: TextView = view.findViewById(R.id.tv_message_content)
    }

}
