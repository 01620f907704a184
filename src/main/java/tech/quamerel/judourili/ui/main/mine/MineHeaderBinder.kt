/*
 * Renders the profile header row of a multitype RecyclerView list and forwards its taps to an
 * optional MineClickListener. The ViewHolder looks up its views and attaches click handlers once,
 * when it is created. The header's avatar, name, counts and member styling come from
 * UserSessionUtil on every bind, not from the bound MineBean. onBindViewHolder picks a logged-in
 * or logged-out look from isSessionValid, and NetworkUtils2.isConnected decides whether the avatar
 * is reloaded at all. A null listener makes every tap a no-op through the safe calls.
 */
package tech.quamerel.judourili.ui.main.mine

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

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.MineBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil

import tech.quamerel.judourili.util.ViewClickHelper

class MineHeaderBinder(private val listener: MineClickListener?) : ItemViewBinder<MineBean, MineHeaderBinder.ViewHolder>() {

    /**
     * The listener is passed in here so the handlers registered in init can reach it without going
     * back to the binder.
     */
    class ViewHolder(itemView: View, private val listener: MineClickListener?) : RecyclerView.ViewHolder(itemView) {

        private val worksContainer: ConstraintLayout
        private val followingsContainer: ConstraintLayout
        private val favouritesContainer: ConstraintLayout

        val avatar: ImageView
        val avatarBg: ConstraintLayout
        val vipCrown: ImageView
        val nickname: TextView
        val loginState: TextView
        val worksCount: TextView
        val followingsCount: TextView
        val favouritesCount: TextView
        val editProfile: TextView

        init {
            avatar = itemView.findViewById(R.id.iv_mine_header_avatar)
            avatarBg = itemView.findViewById(R.id.cl_mine_header_avatar_bg)
            vipCrown = itemView.findViewById(R.id.iv_mine_header_vip_crown)
            nickname = itemView.findViewById(R.id.tv_mine_header_nickname)
            loginState = itemView.findViewById(R.id.tv_mine_header_login_state)
            editProfile = itemView.findViewById(R.id.tv_mine_header_edit_profile)
            worksCount = itemView.findViewById(R.id.tv_mine_header_works_count)
            followingsCount = itemView.findViewById(R.id.tv_mine_header_followings_count)
            favouritesCount = itemView.findViewById(R.id.tv_mine_header_favourites_count)
            worksContainer = itemView.findViewById(R.id.cl_mine_header_works_container)
            followingsContainer = itemView.findViewById(R.id.cl_mine_header_followings_container)
            favouritesContainer = itemView.findViewById(R.id.cl_mine_header_favourites_container)

            // The whole row reports a header click, while the edit label and the three count
            // containers each get their own handler for their own callback.
            ViewClickHelper.setOnClick(itemView) {
                listener?.onHeaderClick()
            }
            ViewClickHelper.setOnClick(editProfile) {
                listener?.onEditProfileClick()
            }
            ViewClickHelper.setOnClick(worksContainer) {
                listener?.onWorksClick()
            }
            ViewClickHelper.setOnClick(followingsContainer) {
                listener?.onFollowingsClick()
            }
            ViewClickHelper.setOnClick(favouritesContainer) {
                listener?.onFavouritesClick()
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_mine_header, parent, false)
        return ViewHolder(view, listener)
    }

    /**
     * The item argument is never read, so the header only reflects a login, logout or count change
     * when the row is bound again.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: MineBean) {
        // The 30.5dp radius is converted to pixels for this device, and CenterCrop runs before
        // RoundedCorners so the corners are cut on the already cropped image.
        val avatarCorner = SizeUtils.dp2px(30.5f)
        val option = RequestOptions().transforms(CenterCrop(), RoundedCorners(avatarCorner))

        if (UserSessionUtil.isSessionValid()) {
            // Offline, no Glide request is made and the ImageView keeps whatever it last showed,
            // which on a reused holder may be an earlier bind's image.
            if (NetworkUtils2.isConnected(holder.itemView.context)) {
                if (UserSessionUtil.getAvatar().isNotEmpty()) {
                    // The avatar URL is read from UserSessionUtil.getAvatar() and passed through
                    // processUrl before loading.
                    val afterUrl = ImageSaveUtils.getThumbnailUrl(UserSessionUtil.getAvatar(), 4)
                    // The local default avatar, with the same rounding, is the thumbnail shown
                    // while the remote image loads; placeholder and error use the same drawable,
                    // so a failed fetch also ends on it.
                    val thumb = Glide.with(holder.itemView.context).load(R.drawable.ic_default_avatar).apply(option)
                    Glide.with(holder.itemView.context).load(afterUrl)
                            .placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar)
                            .apply(option).thumbnail(thumb).into(holder.avatar)
                } else {
                    // A session with an empty avatar string shows the rounded default drawable
                    // instead of starting a remote load.
                    Glide.with(holder.itemView.context).load(R.drawable.ic_default_avatar)
                            .apply(option).into(holder.avatar)
                }
            }
            // isBindPhone alone decides the member styling: true gives the member background and a
            // visible crown, false gives the normal background and hides the crown.
            if (UserSessionUtil.isBindPhone()) {
                holder.avatarBg.setBackgroundResource(R.drawable.shape_mine_avatar_member_bg)
                holder.vipCrown.visibility = View.VISIBLE
            } else {
                holder.avatarBg.setBackgroundResource(R.drawable.shape_mine_avatar_normal_bg)
                holder.vipCrown.visibility = View.GONE
            }
            // Each branch sets the nickname padding itself, 6dp on top here and 0 when logged out,
            // because a reused holder would otherwise keep the padding from its previous state.
            holder.nickname.setPadding(0, SizeUtils.dp2px(6f), 0, 0)
            holder.nickname.text = UserSessionUtil.getNickname()
            holder.loginState.setText(R.string.mine_header_state_login)
            holder.worksCount.text = UserSessionUtil.getCreationCount().toString()
            holder.followingsCount.text = UserSessionUtil.getSubscriptionsCount().toString()
            holder.favouritesCount.text = UserSessionUtil.getFavouritesCount().toString()
            holder.editProfile.visibility = View.VISIBLE
        } else {
            // Even the bundled default avatar is only loaded while connected, so an offline
            // logged-out bind leaves the avatar unchanged.
            if (NetworkUtils2.isConnected(holder.itemView.context)) {
                Glide.with(holder.itemView.context).load(R.drawable.ic_default_avatar)
                        .apply(option).into(holder.avatar)
            }
            holder.nickname.setPadding(0, 0, 0, 0)
            holder.nickname.setText(R.string.mine_header_title)
            holder.loginState.setText(R.string.mine_header_state_not_login)
            holder.avatarBg.setBackgroundResource(R.drawable.shape_mine_avatar_normal_bg)
            // Logged-out counts are fixed at "0" rather than read from the session.
            holder.worksCount.text = "0"
            holder.followingsCount.text = "0"
            holder.favouritesCount.text = "0"
            holder.editProfile.visibility = View.GONE
            holder.vipCrown.visibility = View.GONE
        }
    }
}
