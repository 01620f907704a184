/*
 * Builds the header of an author detail screen: a cover sized from the screen width, plus the
 * author's avatar, name, badges, description, follower count, follow button and an optional
 * contributor row. The host binds data through setAuthorBean, which stores the bean that every
 * click callback and updateFollowInfo later read. onMeasure reports the total header height to one
 * HeightChangeListener whenever the inner container's measured height changes. applyScrollOffset
 * resizes the cover as the host scrolls. Clicks on the follow button, follower count, contributor
 * row and description toggle all go to one AuthorClickListener.
 */
package tech.quamerel.judourili.ui.author

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.ctetin.expandabletextviewlibrary.app.StatusType
import kotlin.math.max
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NumberFormatter

/**
 * 作者详情页头部视图 View，包含封面、头像、信息、简介、关注行为
 */
class AuthorDetailHeaderView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs, 0), ExpandableTextView.OnExpandOrContractClickListener {

    // 头部容器尺寸
    /** 封面高度 */
    private val coverHeight: Int = (ScreenUtils.getScreenWidth() * 0.43).toInt()
    /** 标题栏高度 */
    private val toolbarHeight: Int = BarUtils.getStatusBarHeight() + SizeUtils.dp2px(44f)

    // 子控件
    /** 头部容器 */
    private lateinit var headerContainer: ConstraintLayout
    /** 封面图控件 */
    private lateinit var coverImageView: ImageView
    /** 头像图控件 */
    private lateinit var avatarImageView: ImageView
    /** 性别图控件 */
    private lateinit var genderImageView: ImageView
    /** 关注按钮控件 */
    private lateinit var followButton: TextView
    /** 昵称控件 */
    private lateinit var nicknameView: TextView
    /** 关注数量控件 */
    private lateinit var followersNumView: TextView
    /** 简介控件 */
    private lateinit var descriptionView: ExpandableTextView
    /** 联合创作头像图控件 */
    private lateinit var creatorAvatarImageView: ImageView
    /** 联合创作容器控件 */
    private lateinit var creatorContainer: ConstraintLayout
    /** 认证图标控件 */
    private lateinit var verifiedImageView: ImageView

    /** 头部容器高度变化监听器 */
    private var heightChangeListener: HeightChangeListener? = null
    /** 点击事件监听器 */
    private var clickListener: AuthorClickListener? = null

    // 数据与状态
    /** 封面控件的高度（仅图片，不包含昵称简介等） */
    val imageViewHeight: Int = coverHeight - toolbarHeight
    /** 头部容器的高度（包含封面、昵称简介等） */
    var headerHeight: Int = imageViewHeight

    /**
     * Shared by every callback and update method; it stays null until setAuthorBean runs, so
     * clicks before binding pass null to the listener.
     */
    private var authorBean: AuthorBean? = null
    /**
     * Starts at 0, so the first measure that gives the container a non-zero height always notifies
     * the height listener.
     */
    private var lastMeasuredHeight = 0
    /**
     * Starts at 0, so an initial applyScrollOffset(0) changes nothing.
     */
    private var scrollOffset = 0

    init {
        // Passing this as the root attaches the inflated layout to this view, so the lookups below
        // find its children.
        val view = View.inflate(context, R.layout.layout_author_detail_header, this)
        coverImageView = view.findViewById(R.id.iv_author_cover)
        headerContainer = view.findViewById(R.id.cl_author_container)
        avatarImageView = view.findViewById(R.id.iv_author_avatar)
        genderImageView = view.findViewById(R.id.iv_author_gender)
        followButton = view.findViewById(R.id.tv_author_follow)
        nicknameView = view.findViewById(R.id.tv_author_nickname)
        descriptionView = view.findViewById(R.id.tv_author_description)
        followersNumView = view.findViewById(R.id.tv_author_followers_num)
        creatorAvatarImageView = view.findViewById(R.id.iv_author_creator_avatar)
        creatorContainer = view.findViewById(R.id.cl_author_creator)
        verifiedImageView = view.findViewById(R.id.iv_author_verified)
        val followersNumContainer: ConstraintLayout = view.findViewById(R.id.cl_author_followers)

        // 更新封面高度
        val layoutParams = coverImageView.layoutParams
        // The cover gets the full coverHeight, including the strip behind the toolbar. For
        // example, a 1080 px wide screen gives 464 px; with a 72 px status bar and 44dp = 132 px,
        // the toolbar is 204 px and imageViewHeight is 260 px.
        layoutParams.height = coverHeight
        coverImageView.layoutParams = layoutParams

        // 给关注按钮设置点击监听事件
        ViewClickHelper.setOnClick(followButton) {
            // Passes whatever bean is bound at click time, so the listener must accept null.
            clickListener?.onFollowClick(authorBean)
        }

        // 给关注数量容器设置点击监听事件
        ViewClickHelper.setOnClick(followersNumContainer) {
            clickListener?.onFollowersClick(authorBean)
        }

        // 给联合创作容器设置点击监听事件
        ViewClickHelper.setOnClick(creatorContainer) {
            clickListener?.onCreatorClick(authorBean)
        }

        // 设置扩展文本控件的监听器
        descriptionView.setExpandOrContractClickListener(this, false)
    }

    /**
     * 扩展文本控件点击回调
     */
    override fun onClick(type: StatusType?) {
        // Fires for both expand and collapse, since the status type is ignored.
        clickListener?.onDescriptionToggle(authorBean)
    }

    /**
     * 测量布局尺寸回调
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Comparing only the inner container's height keeps the listener from firing on every
        // layout pass. It fires again only when, for example, the description expands.
        if (lastMeasuredHeight != headerContainer.measuredHeight) {
            lastMeasuredHeight = headerContainer.measuredHeight
            // 更新顶部容器的高度，需要 +10dp
            headerHeight = lastMeasuredHeight + imageViewHeight + SizeUtils.dp2px(10f)
            heightChangeListener?.onHeightChanged(headerHeight)
        }
    }

    /**
     * 设置作者信息
     */
    fun setAuthorBean(bean: AuthorBean?) {
        authorBean = bean
        // Avatar, cover and contributor images are only touched when the network is available.
        // Otherwise they keep whatever they showed before, while the text fields below still
        // update.
        if (NetworkUtils2.isNetworkAvailable(context)) {
            // 更新头像
            val roundedCornerRequestOptions = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(40f)))
            // A null bean, a null cover or an empty cover all end in the plain rounded default
            // avatar.
            authorBean?.cover?.let { coverUrl ->
                if (coverUrl.isNotEmpty()) {
                    val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(coverUrl, 3)
                    // The default drawable is loaded as a thumbnail request so it gets the
                    // rounded-corner transform. A plain placeholder drawable is not transformed by
                    // Glide.
                    val placeholder = Glide.with(context).load(R.drawable.ic_default_avatar).apply(roundedCornerRequestOptions)
                    Glide.with(context).load(thumbnailUrl)
                        .placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar)
                        .apply(roundedCornerRequestOptions)
                        .thumbnail(placeholder)
                        .into(avatarImageView)
                } else {
                    Glide.with(context).load(R.drawable.ic_default_avatar)
                        .apply(roundedCornerRequestOptions)
                        .into(avatarImageView)
                }
            } ?: run {
                Glide.with(context).load(R.drawable.ic_default_avatar)
                    .apply(roundedCornerRequestOptions)
                    .into(avatarImageView)
            }

            // 主页 banner，替换封面
            authorBean?.profileBanner?.let { profileBanner ->
                if (profileBanner.isNotEmpty()) {
                    // Clears any default cover background set earlier by updateCoverBackground, so
                    // it does not show behind the loaded banner.
                    coverImageView.setBackgroundColor(0)
                    val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(profileBanner, 1)
                    Glide.with(context).load(thumbnailUrl).into(coverImageView)
                } else {
                    updateCoverBackground()
                }
            } ?: run {
                updateCoverBackground()
            }

            // 联合创作人头像
            authorBean?.contributor?.let { contributor ->
                creatorContainer.visibility = VISIBLE
                // The contributor avatar uses its own options, with SizeUtils.dp2px(10f) in place of the
                // SizeUtils.dp2px(40f) used for the author avatar.
                val roundedCornerRequestOptions = RequestOptions()
                    .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(10f)))
                // contributor.avatar is passed as it is, with no empty check, unlike the author
                // cover above. The error drawable covers a failed load.
                val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(contributor.avatar, 5)
                val placeholder = Glide.with(context).load(R.drawable.ic_default_avatar).apply(roundedCornerRequestOptions)
                Glide.with(context).load(thumbnailUrl)
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .apply(roundedCornerRequestOptions)
                    .thumbnail(placeholder)
                    .into(creatorAvatarImageView)
            } ?: run {
                // Hidden whenever there is no contributor, so a view reused for a different author
                // does not keep a stale row.
                creatorContainer.visibility = GONE
            }
        }

        // 更新描述
        authorBean?.description?.let { description ->
            if (description.isNotEmpty()) {
                // Visibility follows the text: a null or empty description hides the view, and a
                // non-empty one sets the content and shows it.
                descriptionView.visibility = VISIBLE
                descriptionView.setContent(description)
            } else {
                descriptionView.visibility = GONE
            }
        } ?: run {
            descriptionView.visibility = GONE
        }

        // 更新昵称
        nicknameView.text = authorBean?.name ?: ""
        // A null bean or a null flag both count as not verified.
        if (authorBean?.isVerified == true) {
            verifiedImageView.visibility = VISIBLE
        } else {
            verifiedImageView.visibility = GONE
        }
        // Only the exact strings "female" and "male" show an icon. Any other value, including
        // null, hides it.
        when (authorBean?.gender) {
            "female" -> {
                genderImageView.visibility = VISIBLE
                genderImageView.setImageResource(R.drawable.ic_user_gender_female)
            }

            "male" -> {
                genderImageView.visibility = VISIBLE
                genderImageView.setImageResource(R.drawable.ic_user_gender_male)
            }

            else -> {
                genderImageView.visibility = GONE
            }
        }

        // Runs whether or not the network is available, so the follower count and button state
        // always match the new bean.
        updateFollowInfo()
    }

    /**
     * 设置作者信息视图点击监听
     */
    fun setClickListener(listener: AuthorClickListener) {
        // Holds one listener; a later call replaces the earlier one.
        this.clickListener = listener
    }

    /**
     * 设置头部容器高度变化监听器
     */
    fun setHeightChangeListener(listener: HeightChangeListener) {
        // Holds one listener; a later call replaces the earlier one. It receives headerHeight in
        // pixels.
        this.heightChangeListener = listener
    }

    /**
     * 设置滑动距离，重置控件布局
     */
    fun applyScrollOffset(offset: Int) {
        // Skips the layout update when the offset has not changed.
        if (scrollOffset != offset) {
            scrollOffset = offset
            // 更新封面尺寸
            val layoutParams = coverImageView.layoutParams
            // A positive offset grows the cover and a negative one shrinks it, never below 0. With
            // coverHeight 464, an offset of 100 gives 564, and -500 gives 0.
            layoutParams.height = max(0, coverHeight + scrollOffset)
            coverImageView.layoutParams = layoutParams
        }
    }

    /**
     * 更新封面背景
     */
    private fun updateCoverBackground() {
        // A null bean uses id 0. For example, id 1234 gives index 4. A negative id gives a
        // negative remainder, such as -7, which falls to the else branch and background 0.
        val index = (authorBean?.id ?: 0L).rem(10).toInt()
        when (index) {
            0 -> coverImageView.setBackgroundResource(R.drawable.bg_author_cover_default_0)
            1 -> coverImageView.setBackgroundResource(R.drawable.bg_author_cover_default_1)
            2 -> coverImageView.setBackgroundResource(R.drawable.bg_author_cover_default_2)
            3 -> coverImageView.setBackgroundResource(R.drawable.bg_author_cover_default_3)
            4 -> coverImageView.setBackgroundResource(R.drawable.bg_author_cover_default_4)
            5 -> coverImageView.setBackgroundResource(R.drawable.bg_author_cover_default_5)
            6 -> coverImageView.setBackgroundResource(R.drawable.bg_author_cover_default_6)
            7 -> coverImageView.setBackgroundResource(R.drawable.bg_author_cover_default_7)
            8 -> coverImageView.setBackgroundResource(R.drawable.bg_author_cover_default_8)
            9 -> coverImageView.setBackgroundResource(R.drawable.bg_author_cover_default_9)
            else -> coverImageView.setBackgroundResource(R.drawable.bg_author_cover_default_0)
        }
    }

    /**
     * 更新头部关注信息，如：关注数量、关注状态等
     */
    fun updateFollowInfo() {
        // 更新关注数量
        val followersNum = NumberFormatter.formatCount(authorBean?.followersCount)
        // An empty formatted count is shown as "0", so the view never ends up blank.
        if (followersNum.isNotEmpty()) {
            followersNumView.text = followersNum
        } else {
            followersNumView.text = "0"
        }
        // 更新关注按钮
        if (authorBean == null) {
            // With no bean the button is drawn in the unfollowed style, so it never shows the
            // followed state for missing data.
            followButton.setText(R.string.user_follow)
            followButton.setTextColor(Color.parseColor("#8690A8"))
            followButton.setBackgroundResource(R.drawable.shape_user_info_btn_follow)
            val layoutParams = followButton.layoutParams
            layoutParams.width = SizeUtils.dp2px(64f)
            followButton.layoutParams = layoutParams
        } else {
            // A null isFollowed counts as not followed.
            if (authorBean!!.isFollowed == true) {
                followButton.setText(R.string.user_followed)
                followButton.setTextColor(Color.parseColor("#FFFFFF"))
                followButton.setBackgroundResource(R.drawable.shape_user_info_btn_followed)
            } else {
                followButton.setText(R.string.user_follow)
                followButton.setTextColor(Color.parseColor("#8690A8"))
                followButton.setBackgroundResource(R.drawable.shape_user_info_btn_follow)
            }
            val layoutParams = followButton.layoutParams
            // The width is reset to 64dp in every branch, so both labels take the same space.
            layoutParams.width = SizeUtils.dp2px(64f)
            followButton.layoutParams = layoutParams
        }
    }

    /**
     * 作者信息点击监听接口
     */
    interface AuthorClickListener {
        /**
         * Each callback receives the bean bound at click time, which may be null.
         */
        fun onFollowClick(authorBean: AuthorBean?)
        fun onFollowersClick(authorBean: AuthorBean?)
        fun onDescriptionToggle(authorBean: AuthorBean?)
        fun onCreatorClick(authorBean: AuthorBean?)
    }

    /**
     * 头部容器高度变化监听器
     */
    interface HeightChangeListener {
        fun onHeightChanged(height: Int)
    }
}
