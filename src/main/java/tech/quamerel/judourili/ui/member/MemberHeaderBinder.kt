/*
 * Renders the member page header as a MultiType item. The binder inflates the header layout and
 * hands each MemberBean to a ViewHolder. The holder fills in the avatar, nickname and membership
 * state from UserSessionUtil, then rebuilds one MemberPlanItemView per product. The holder is the
 * click listener of every plan view it creates and keeps at most one of them as selectedPlan,
 * carrying a selection across rebinds by product id. A bind, or a click that changes the plan,
 * reports the current product (or null) to the MemberAgreementListener, while a tap on the info
 * area calls onAgreementClicked.
 */
package tech.quamerel.judourili.ui.member

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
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
import tech.quamerel.judourili.model.MemberBean
import tech.quamerel.judourili.util.DateUtil
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * The listener may be null, in which case clicks and selection changes only update the views.
 */
class MemberHeaderBinder(private val listener: MemberAgreementListener?) : ItemViewBinder<MemberBean, MemberHeaderBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.layout_member_header, parent, false)
        return ViewHolder(itemView, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: MemberBean) {
        holder.bind(item)
    }

    /**
     * A holder is reused across rebinds, so selectedPlan outlives a single bind and lets bind
     * restore the same product's highlight.
     */
    class ViewHolder(itemView: View, private val listener: MemberAgreementListener?) : RecyclerView.ViewHolder(itemView), MemberPlanItemView.PlanClickListener {

        private val infoContainer: ConstraintLayout = itemView.findViewById(R.id.cl_member_header_info_container)
        private val plansContainer: LinearLayout = itemView.findViewById(R.id.ll_member_header_plans_container)

        private val avatarView: ImageView = itemView.findViewById(R.id.iv_member_avatar)
        private val crownView: ImageView = itemView.findViewById(R.id.iv_member_crown)
        private val nicknameView: TextView = itemView.findViewById(R.id.tv_member_nickname)
        private val stateView: TextView = itemView.findViewById(R.id.tv_member_state)
        private val avatarContainer: ConstraintLayout = itemView.findViewById(R.id.cl_member_avatar_container)

        /**
         * Three plan cards share the screen width left after 50dp is taken out, using integer
         * division; e.g. 1080px at density 3 gives (1080 - 150) / 3 = 310px per card.
         */
        private val itemWidth = (ScreenUtils.getAppScreenWidth() - SizeUtils.dp2px(50f)) / 3
        private val itemHeight = SizeUtils.dp2px(160f)
        private val itemTopMargin = SizeUtils.dp2px(15f)
        private val itemStartMargin = SizeUtils.dp2px(5f)

        private var memberBean: MemberBean? = null

        /**
         * Null when the last bind had no products, or before any card has been highlighted.
         */
        private var selectedPlan: MemberPlanItemView? = null

        init {
            infoContainer.setOnClickListener {
                listener?.onAgreementClicked()
            }
        }

        /**
         * Signed-in users with a bound phone and a positive expire time get the member styling
         * with a crown; every other case gets the non-member styling.
         */
        private fun bindAvatar() {
            val roundingRadius = SizeUtils.dp2px(20f)
            // CenterCrop is listed before RoundedCorners, so the image is cropped to the view
            // first and its corners are rounded afterwards.
            val multi_transformation_0 = CenterCrop()
            val multi_transformation_1 = RoundedCorners(roundingRadius)
            val requestOptions = RequestOptions().transform(multi_transformation_0, multi_transformation_1)
            if (UserSessionUtil.isSessionValid()) {
                // With no network the avatar request is skipped, so avatarView keeps whatever
                // image it already showed; the text and styling below are still updated.
                if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                    if (UserSessionUtil.getAvatar().isNotEmpty()) {
                        // The default avatar, with the same crop and corners, is shown as a
                        // thumbnail while the remote image loads.
                        val thumbnail = Glide.with(itemView.context)
                            .load(R.drawable.ic_default_avatar)
                            .apply(requestOptions)
                        Glide.with(itemView.context)
                            .load(ImageSaveUtils.getThumbnailUrl(UserSessionUtil.getAvatar(), 4))
                            .placeholder(R.drawable.img_head_placeholder)
                            .error(R.drawable.ic_default_avatar)
                            .apply(requestOptions)
                            .thumbnail(thumbnail)
                            .into(avatarView)
                    } else {
                        Glide.with(itemView.context)
                            .load(R.drawable.ic_default_avatar)
                            .apply(requestOptions)
                            .into(avatarView)
                    }
                }

                nicknameView.text = UserSessionUtil.getNickname()

                // A positive expire time alone is not enough: without a bound phone the user is
                // shown as a non-member, and an expire time of 0 or less also counts as
                // non-member.
                if (!UserSessionUtil.isBindPhone() || UserSessionUtil.getMemberExpireTime() <= 0) {
                    crownView.visibility = View.GONE
                    stateView.setText(R.string.not_member)
                    nicknameView.setTextColor(Color.parseColor("#FFFFFF"))
                    avatarContainer.setBackgroundResource(R.drawable.shape_member_avatar_normal_bg)
                } else {
                    val expireTimeStr = DateUtil.formatExpireTime(UserSessionUtil.getMemberExpireTime())
                    crownView.visibility = View.VISIBLE
                    stateView.text = expireTimeStr
                    nicknameView.setTextColor(Color.parseColor("#EDCE7F"))
                    avatarContainer.setBackgroundResource(R.drawable.shape_member_avatar_member_bg)
                    crownView.setImageResource(UserSessionUtil.getMemberBadgeRes(UserSessionUtil.isYearMember()))
                }
            } else {
                // Signed-out users see the login prompt and the plain avatar frame; as in the
                // signed-in branch, the default avatar is only reloaded when the network is
                // available.
                if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                    Glide.with(itemView.context)
                        .load(R.drawable.ic_default_avatar)
                        .apply(requestOptions)
                        .into(avatarView)
                }

                nicknameView.setTextColor(Color.parseColor("#FFFFFF"))
                nicknameView.setText(R.string.no_login_title)
                stateView.setText(R.string.click_to_login)
                crownView.visibility = View.GONE
                avatarContainer.setBackgroundResource(R.drawable.shape_member_avatar_normal_bg)
            }
        }

        /**
         * A tap on the card whose product id equals the current selection returns early, so the
         * listener is not notified twice. Otherwise the highlight moves to the tapped card and its
         * product is reported. The tapped card's productBean is read with !! whenever the current
         * selection has a product.
         */
        override fun onPlanClicked(itemView: MemberPlanItemView) {
            if (selectedPlan?.productBean != null) {
                if (selectedPlan!!.productBean!!.id == itemView.productBean!!.id) {
                    return
                }
            }
            selectedPlan?.setItemSelected(false)
            selectedPlan = itemView
            selectedPlan?.setItemSelected(true)

            listener?.onPlanSelected(selectedPlan?.productBean)
        }

        fun bind(item: MemberBean) {
            this.memberBean = item
            bindAvatar()

            // Plan cards are rebuilt on every bind, and the previous selectedPlan view is
            // detached. It is kept in oldSelectedPlan only so its product id can be compared.
            plansContainer.removeAllViews()
            val memberProducts = item.memberProducts
            // With no products the selection is cleared and the listener receives null, so it does
            // not keep a product from an earlier bind.
            if (memberProducts.isNullOrEmpty()) {
                selectedPlan = null
                memberBean = null
                listener?.onPlanSelected(null)
                return
            }

            val oldSelectedPlan = selectedPlan
            selectedPlan = null
            for (i in memberProducts.indices) {
                val product = memberProducts[i]
                val planView = MemberPlanItemView(itemView.context)
                planView.productBean = product
                // Tags start at 1, which is what the fallback below searches for to find the first
                // card.
                planView.tag = i + 1
                planView.setClickListener(this)
                plansContainer.addView(planView)

                // Only the first product whose id matches the previous selection is highlighted;
                // any later card with the same id stays unselected.
                if (selectedPlan == null) {
                    if (oldSelectedPlan?.productBean?.id == product.id) {
                        selectedPlan = planView
                        planView.setItemSelected(true)
                    } else {
                        planView.setItemSelected(false)
                    }
                } else {
                    planView.setItemSelected(false)
                }

                val params = LinearLayout.LayoutParams(itemWidth, itemHeight)
                params.topMargin = itemTopMargin
                // Only the first card in the row has no start margin.
                params.marginStart = if (i == 0) 0 else itemStartMargin
                planView.layoutParams = params
            }

            // Fall back to the first plan when the previous selection is no longer listed
            if (selectedPlan == null) {
                selectedPlan = plansContainer.findViewWithTag(1)
                selectedPlan?.setItemSelected(true)
            }

            // Every non-empty bind reports the restored or fallback product, even when it is the
            // same product as before.
            listener?.onPlanSelected(selectedPlan?.productBean)
        }

    }
}
