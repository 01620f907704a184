/*
 * Shows a user's profile header: a cover image sized from the screen width, the avatar, nickname,
 * description, gender, membership badge, follower, following and like counts, and a follow/edit
 * button. setUserBean stores the bean that the click handlers and updateUserStats later read. It
 * loads images only when the network is available, binds the text, then calls updateUserStats.
 * onMeasure recomputes headerHeight whenever the info container's measured height changes and
 * pushes it to the HeightChangeListener. setCoverOffset resizes the cover for stretch or collapse
 * effects.
 */
package tech.quamerel.judourili.ui.user

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import kotlin.math.max
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.NumberFormatter

/**
 * The constructor takes a non-null AttributeSet, so the view is meant to be inflated from XML; the
 * header layout is inflated into this ConstraintLayout itself.
 */
class UserDetailHeaderView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs, 0) {

    /**
     * The cover is 43% of ScreenUtils.getScreenWidth(). Example: 2000 gives 860.
     */
    private val coverHeight = (ScreenUtils.getScreenWidth() * 0.43).toInt()
    /**
     * Space covered by the status bar plus a 44dp bar, which the cover sits under.
     */
    private val toolbarHeight = BarUtils.getStatusBarHeight() + SizeUtils.dp2px(44f)
    /**
     * Part of the cover left visible below the bars. Example: a cover of 860 px, a status bar of
     * 60 px and dp2px(44f) of 132 give 668 px.
     */
    val imageViewHeight = coverHeight - toolbarHeight
    // 头部整个布局的高度，和imageView的高度是不一样的
    var headerHeight = imageViewHeight

    private val coverImageView: ImageView
    private val containerLayout: ConstraintLayout
    private val avatarImageView: ImageView
    private val avatarContainer: ConstraintLayout
    private val crownImageView: ImageView
    private val genderImageView: ImageView
    private val followButton: TextView
    private val nicknameView: TextView
    private val descriptionView: TextView
    private val followersNumView: TextView
    private val followingsNumView: TextView
    private val likesNumView: TextView
    private val memberPlanView: TextView
    private val memberContainer: CardView

    /**
     * The click lambdas read this field when they fire, not when they are registered, so they
     * always act on the latest bean passed to setUserBean.
     */
    private var userBean: UserBean? = null
    /**
     * Starting at 0 means the first measure with a non-zero container height fires the height
     * callback; a container that measures 0 fires nothing.
     */
    private var lastContainerHeight = 0
    /**
     * Last applied offset, kept so repeated equal offsets cause no re-layout.
     */
    private var coverOffset = 0

    private var clickListener: ClickListener? = null
    private var heightChangeListener: HeightChangeListener? = null

    init {
        val inflate = View.inflate(context, R.layout.layout_user_detail_header, this)
        coverImageView = inflate.findViewById(R.id.iv_user_cover)
        containerLayout = inflate.findViewById(R.id.cl_user_container)
        avatarImageView = inflate.findViewById(R.id.iv_user_avatar)
        avatarContainer = inflate.findViewById(R.id.cl_user_avatar_container)
        crownImageView = inflate.findViewById(R.id.iv_user_crown)
        genderImageView = inflate.findViewById(R.id.iv_user_gender)
        followButton = inflate.findViewById(R.id.tv_user_follow)
        nicknameView = inflate.findViewById(R.id.tv_user_nickname)
        descriptionView = inflate.findViewById(R.id.tv_user_description)
        followersNumView = inflate.findViewById(R.id.tv_user_followers_num)
        followingsNumView = inflate.findViewById(R.id.tv_user_followings_num)
        likesNumView = inflate.findViewById(R.id.tv_user_likes_num)
        memberPlanView = inflate.findViewById(R.id.tv_user_member_plan)
        memberContainer = inflate.findViewById(R.id.cv_user_member_container)

        // Reassigning layoutParams after changing the height makes the view request a new layout;
        // changing the height field alone would not.
        coverImageView.layoutParams.height = coverHeight
        coverImageView.layoutParams = coverImageView.layoutParams

        // A banned or closed user's button only lets a click through when they are already
        // followed, so only unfollowing is possible. With a null bean the checks are false and
        // onFollowClick receives null. Clicks on one's own profile reach the same callback.
        ViewClickHelper.setOnClick(followButton) {
            if (userBean?.isBaned == true || userBean?.isClosed == true) {
                // 被封禁的或自己已注销的用户，只可以取消关注
                if (userBean?.isFollowed != true) {
                    return@setOnClick
                }
            }

            clickListener?.onFollowClick(userBean)
        }

        // The crown and the member card both lead to the same badge callback.
        ViewClickHelper.setOnClick(crownImageView) {
            clickListener?.onBadgeClick()
        }

        ViewClickHelper.setOnClick(memberContainer) {
            clickListener?.onBadgeClick()
        }

        // With a null bean the checks are false, so the listener is called with null.
        ViewClickHelper.setOnClick(inflate.findViewById<ConstraintLayout>(R.id.cl_user_followers)) {
            if (userBean?.isBaned == true || userBean?.isClosed == true) {
                // 被封禁的或自己已注销的用户，关注列表不可以查看
                return@setOnClick
            }

            clickListener?.onFollowersClick(userBean)
        }

        ViewClickHelper.setOnClick(inflate.findViewById<ConstraintLayout>(R.id.cl_user_followings)) {
            if (userBean?.isBaned == true || userBean?.isClosed == true) {
                // 被封禁的或自己已注销的用户，关注列表不可以查看
                return@setOnClick
            }

            clickListener?.onFollowingsClick(userBean)
        }
    }

    /**
     * Chooses one of ten default covers from the last decimal digit of uid, so the same user
     * always gets the same cover. Example: uid 1234 selects bg_4. A null bean counts as uid 0. A
     * negative uid gives a negative remainder in Kotlin, such as -7, which falls to the else
     * branch and uses bg_0.
     */
    private fun updateDefaultCover() {
        val uid = userBean?.uid ?: 0L
        when ((uid % 10).toInt()) {
            0 -> {
                coverImageView.setImageResource(R.drawable.img_user_default_bg_0)
            }
            1 -> {
                coverImageView.setImageResource(R.drawable.img_user_default_bg_1)
            }
            2 -> {
                coverImageView.setImageResource(R.drawable.img_user_default_bg_2)
            }
            3 -> {
                coverImageView.setImageResource(R.drawable.img_user_default_bg_3)
            }
            4 -> {
                coverImageView.setImageResource(R.drawable.img_user_default_bg_4)
            }
            5 -> {
                coverImageView.setImageResource(R.drawable.img_user_default_bg_5)
            }
            6 -> {
                coverImageView.setImageResource(R.drawable.img_user_default_bg_6)
            }
            7 -> {
                coverImageView.setImageResource(R.drawable.img_user_default_bg_7)
            }
            8 -> {
                coverImageView.setImageResource(R.drawable.img_user_default_bg_8)
            }
            9 -> {
                coverImageView.setImageResource(R.drawable.img_user_default_bg_9)
            }
            else -> {
                coverImageView.setImageResource(R.drawable.img_user_default_bg_0)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The super call measures the children first, so containerLayout.measuredHeight is current
        // for the check below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // @nickname @desc 这个布局是动态变化的，所以要监听回调让上方的HeaderView重新测量
        if (lastContainerHeight != containerLayout.measuredHeight) {
            lastContainerHeight = containerLayout.measuredHeight
            // Example: container 300 px and imageViewHeight 600 px give 900 px plus SizeUtils.dp2px(10f).
            headerHeight = lastContainerHeight + imageViewHeight + SizeUtils.dp2px(10f)
            // The listener is called synchronously from inside the measure pass, only when the
            // height actually changed.
            heightChangeListener?.onHeightChanged(headerHeight)
        }
    }

    /**
     * Only one listener is kept; a second call replaces the first.
     */
    fun setClickListener(listener: ClickListener) {
        clickListener = listener
    }

    fun setHeightChangeListener(listener: HeightChangeListener) {
        heightChangeListener = listener
    }

    /**
     * Exposes the follow button as a plain View.
     */
    fun getFollowButton(): View = followButton

    /**
     * With no network, the avatar and cover keep whatever they showed before, and only the text
     * and stats are refreshed.
     */
    fun setUserBean(userBean: UserBean?) {
        this.userBean = userBean

        if (NetworkUtils2.isAvailable(context)) {
            // 设置临时缩略图占位
            val thumbSize = SizeUtils.dp2px(38f)
            // Uses the 38dp thumbnail size as the corner radius, applied after the center crop, to
            // both the main and thumbnail requests.
            val requestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(thumbSize))
            if (!this.userBean?.avatar.isNullOrEmpty()) {
                // The preceding isNullOrEmpty check ensures avatar is present for the !! here.
                val dynamicUrl = ImageSaveUtils.getThumbnailUrl(this.userBean!!.avatar, 3)
                // The default avatar with the same crop and rounding is shown as a thumbnail until
                // the URL finishes loading.
                val thumbnailRequest = Glide.with(context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(requestOptions)
                Glide.with(context)
                    .load(dynamicUrl)
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .apply(requestOptions)
                    .thumbnail(thumbnailRequest)
                    .into(avatarImageView)
            } else {
                // 使用默认头像
                Glide.with(context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(requestOptions)
                    .into(avatarImageView)
            }

            // A null bean leaves the cover unchanged, even when the network is available.
            if (this.userBean != null) {
                val profileBanner = this.userBean?.profileBanner
                if (!profileBanner.isNullOrEmpty()) {
                    // 如果用户返回的头图数据为空，就使用默认的占位图，否则不使用占位
                    coverImageView.setBackgroundColor(Color.TRANSPARENT)
                    val dynamicUrl = ImageSaveUtils.getThumbnailUrl(this.userBean!!.profileBanner, 1)
                    // No placeholder or error drawable is set for the banner request.
                    Glide.with(context).load(dynamicUrl).into(coverImageView)
                } else {
                    updateDefaultCover()
                }
            }
        }

        // Empty or null descriptions collapse the view with GONE, so it takes no space and the
        // container height, and so headerHeight, shrink.
        if (!this.userBean?.description.isNullOrEmpty()) {
            descriptionView.visibility = View.VISIBLE
            descriptionView.text = this.userBean!!.description!!
        } else {
            descriptionView.visibility = View.GONE
        }

        // Text and gender are bound outside the network check, so they update even offline.
        nicknameView.text = this.userBean?.nickname ?: ""

        // Only the exact lower-case strings "female" and "male" show an icon; any other value or
        // null hides it.
        when (this.userBean?.gender) {
            "female" -> {
                genderImageView.visibility = View.VISIBLE
                genderImageView.setImageResource(R.drawable.ic_user_gender_female)
            }
            "male" -> {
                genderImageView.visibility = View.VISIBLE
                genderImageView.setImageResource(R.drawable.ic_user_gender_male)
            }
            else -> {
                genderImageView.visibility = View.GONE
            }
        }

        if (this.userBean?.isMember == true) {
            crownImageView.visibility = View.VISIBLE
            memberContainer.visibility = View.VISIBLE
            // nicknameColor goes straight to Color.parseColor, so it must be a color string that
            // method accepts, such as #RRGGBB.
            if (this.userBean?.nicknameColor.isNullOrEmpty()) {
                nicknameView.setTextColor(Color.parseColor("#000000"))
                memberContainer.setCardBackgroundColor(Color.parseColor("#EB6961"))
            } else {
                nicknameView.setTextColor(Color.parseColor(this.userBean!!.nicknameColor!!))
                memberContainer.setCardBackgroundColor(Color.parseColor(this.userBean!!.nicknameColor!!))
            }
            // A member who is not a yearly member is shown the monthly plan text.
            if (this.userBean?.isYearMember == true) {
                memberPlanView.setText(R.string.member_year_plan)
            } else {
                memberPlanView.setText(R.string.member_month_plan)
            }
            avatarContainer.setBackgroundResource(R.drawable.shape_user_detail_avatar_member_bg)
            // Members get SizeUtils.dp2px(105f) taken off the nickname maxWidth, and others SizeUtils.dp2px(40f). Both
            // are measured from ScreenUtils.getAppScreenWidth().
            nicknameView.maxWidth = ScreenUtils.getAppScreenWidth() - SizeUtils.dp2px(105f)
        } else {
            // Every member-only setting is reset here, because the same view can be bound again
            // with a different bean.
            memberContainer.visibility = View.GONE
            crownImageView.visibility = View.GONE
            nicknameView.setTextColor(Color.parseColor("#000000"))
            avatarContainer.setBackgroundResource(R.drawable.shape_user_detail_avatar_normal_bg)
            nicknameView.maxWidth = ScreenUtils.getAppScreenWidth() - SizeUtils.dp2px(40f)
        }

        updateUserStats()
    }

    /**
     * Public so counts and follow state can be refreshed after a follow change without rebinding
     * images. When NumberFormatter returns an empty string, "0" is shown instead.
     */
    fun updateUserStats() {
        val followersCount = NumberFormatter.formatCount(userBean?.followersCount)
        if (followersCount.isNotEmpty()) {
            followersNumView.text = followersCount
        } else {
            followersNumView.text = "0"
        }
        val followingsCount = NumberFormatter.formatCount(userBean?.followingsCount)
        if (followingsCount.isNotEmpty()) {
            followingsNumView.text = followingsCount
        } else {
            followingsNumView.text = "0"
        }
        val likesCount = NumberFormatter.formatCount(userBean?.likesCount)
        if (likesCount.isNotEmpty()) {
            likesNumView.text = likesCount
        } else {
            likesNumView.text = "0"
        }

        // INVISIBLE keeps the button's space, so the layout does not shift when it is hidden for
        // banned or closed users who are not followed.
        if (userBean?.isBaned == true || userBean?.isClosed == true) {
            // 被封禁的或自己已注销的用户，只可以取消关注
            if (userBean?.isFollowed == true) {
                followButton.visibility = View.VISIBLE
            } else {
                followButton.visibility = View.INVISIBLE
            }
        } else {
            followButton.visibility = View.VISIBLE
        }

        // Picks one of three button states. A null bean shows Follow at 64dp, one's own profile
        // shows Edit at 72dp, and any other user shows Followed or Follow at 64dp. Each branch
        // sets text, color, background and width together, so no state carries over from an
        // earlier bind.
        if (userBean == null) {
            followButton.setText(R.string.user_follow)
            followButton.setTextColor(Color.parseColor("#8690A8"))
            followButton.setBackgroundResource(R.drawable.shape_user_info_btn_follow)
            followButton.layoutParams.width = SizeUtils.dp2px(64f)
            followButton.layoutParams = followButton.layoutParams
        } else if (userBean?.isSelf == true) {
            followButton.setText(R.string.user_edit)
            followButton.setTextColor(Color.parseColor("#8690A8"))
            followButton.setBackgroundResource(R.drawable.shape_user_info_btn_follow)
            followButton.layoutParams.width = SizeUtils.dp2px(72f)
            followButton.layoutParams = followButton.layoutParams
        } else {
            val followedBy = userBean?.isFollowed
            if (followedBy == true) {
                followButton.setText(R.string.user_followed)
                followButton.setTextColor(Color.parseColor("#FFFFFF"))
                followButton.setBackgroundResource(R.drawable.shape_user_info_btn_followed)
            } else {
                followButton.setText(R.string.user_follow)
                followButton.setTextColor(Color.parseColor("#8690A8"))
                followButton.setBackgroundResource(R.drawable.shape_user_info_btn_follow)
            }
            followButton.layoutParams.width = SizeUtils.dp2px(64f)
            followButton.layoutParams = followButton.layoutParams
        }
    }

    /**
     * A positive offset grows the cover and a negative one shrinks it, with the result clamped at
     * 0. Example: with coverHeight 860, an offset of 120 gives 980 and an offset of -900 gives 0.
     * Equal offsets return early and request no layout.
     */
    fun setCoverOffset(offset: Int) {
        if (coverOffset == offset) return

        coverOffset = offset
        coverImageView.layoutParams.height = max(0, coverHeight + coverOffset)
        coverImageView.layoutParams = coverImageView.layoutParams
    }

    /**
     * Every callback except onBadgeClick receives the bound bean, which may be null.
     */
    interface ClickListener {
        fun onFollowClick(userBean: UserBean?)

        fun onFollowersClick(userBean: UserBean?)

        fun onFollowingsClick(userBean: UserBean?)

        fun onBadgeClick()
    }

    /**
     * Receives headerHeight in pixels each time onMeasure finds that the container's height
     * changed.
     */
    interface HeightChangeListener {
        fun onHeightChanged(height: Int)
    }
}
