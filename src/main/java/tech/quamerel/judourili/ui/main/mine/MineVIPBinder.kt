/*
 * Binds the VIP membership row of the mine list, and a tap on its content area calls onVipClick.
 * The bound MineBean is ignored. Each bind calls the holder's bind, which reads membership state
 * from UserSessionUtil and fills the icon, title, description and tips. The row therefore shows a
 * change in membership only after it is bound again.
 */
package tech.quamerel.judourili.ui.main.mine

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.MineBean
import tech.quamerel.judourili.util.DateUtil
import tech.quamerel.judourili.util.UserSessionUtil

class MineVIPBinder(private val listener: MineClickListener?) : ItemViewBinder<MineBean, MineVIPBinder.ViewHolder>() {

    class ViewHolder(itemView: View, private val listener: MineClickListener?) : RecyclerView.ViewHolder(itemView) {

        private val icon: ImageView
        private val titleView: TextView
        private val descView: TextView
        private val tipsView: TextView

        init {
            icon = itemView.findViewById(R.id.iv_mine_vip_icon)
            titleView = itemView.findViewById(R.id.tv_mine_vip_title)
            descView = itemView.findViewById(R.id.tv_mine_vip_desc)
            tipsView = itemView.findViewById(R.id.tv_mine_vip_tips)

            itemView.findViewById<ConstraintLayout>(R.id.cl_mine_item_content).setOnClickListener {
                listener?.onVipClick()
            }
        }

        /**
         * isBindPhone picks the branch. When it is true, the badge comes from getMemberBadgeRes
         * with the isYearMember flag and the description is the expiry time from
         * getMemberExpireTime, formatted by DateUtil.formatDate. Otherwise fixed string resources
         * invite the user to join.
         */
        fun bind() {
            if (UserSessionUtil.isBindPhone()) {
                val expiredStr = DateUtil.formatDate(UserSessionUtil.getMemberExpireTime())
                icon.setImageResource(UserSessionUtil.getMemberBadgeRes(UserSessionUtil.isYearMember()))
                titleView.setText(R.string.mine_vip_member_title)
                descView.text = expiredStr
                tipsView.setText(R.string.mine_vip_check_now)
            } else {
                // Non-members always see the monthly badge, whatever isYearMember is.
                icon.setImageResource(R.drawable.ic_member_month_badge)
                titleView.setText(R.string.mine_vip_not_member_title)
                descView.setText(R.string.mine_vip_desc)
                tipsView.setText(R.string.mine_vip_join_now)
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_mine_vip, parent, false)
        return ViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: MineBean) {
        // No MineBean data reaches the row; everything shown comes from the session state read
        // inside bind.
        holder.bind()
    }
}
