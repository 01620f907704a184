/*
 * Renders the header of a reference detail screen from a ReferenceBean. setReferenceBean stores
 * the bean and loads the cover and contributor avatar through Glide. It then shows or hides the
 * verified and contributor views, and derives a type label and a cover mode (1 large, 2 small)
 * from referenceType. The cover mode sets the cover background height and the followers margin.
 * Together with the name's line count, read once in a pre-draw listener, it also picks which of
 * three lazily inflated descriptions to show. Clicks and description toggles go to ClickListener
 * with the stored bean, and onMeasure reports height changes to HeightChangeListener.
 */
package tech.quamerel.judourili.ui.reference

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.ctetin.expandabletextviewlibrary.app.StatusType
import tech.quamerel.judourili.util.ViewClickHelper
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.ui.share.ShareShadowBgView
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * 资料详情 header view
 */
class ReferenceDetailHeaderView : ConstraintLayout, ExpandableTextView.OnExpandOrContractClickListener {

    /**
     * Only the two-argument constructor exists, so the view can be created from XML but not in
     * code with a context alone; defStyleAttr is always 0.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0)

    /**
     * Holds the bean last accepted by setReferenceBean, and is null until then; every
     * ClickListener callback receives it as it stands, so listeners must handle null.
     */
    private var referenceBean: ReferenceBean? = null

    private val container: ConstraintLayout
    private val coverBg: ShareShadowBgView
    private val coverImage: ImageView
    private val nameView: TextView
    private val verifiedIcon: ImageView
    private val verifiedText: TextView
    private val followersView: TextView
    private val followStateView: TextView

    /**
     * The three description views stay null until their ensure method inflates them; once created
     * they are kept, and setReferenceBean leaves at most one of them visible.
     */
    private var oneLineDesc: ExpandableTextView? = null
    private var twoLineDesc: ExpandableTextView? = null
    private var threeLineDesc: ExpandableTextView? = null

    private val avatarView: ImageView
    private val nicknameView: TextView

    private val creatorTitleView: TextView

    private val typeIcon: ImageView
    private val typeNameView: TextView

    /**
     * Container height from the previous measure; starting at 0 means the first non-zero
     * measurement is always reported.
     */
    private var lastContainerHeight = 0

    /**
     * header 高度，含下边距
     */
    var headerHeight = 0

    /**
     * Both listeners are optional; events arriving before the matching setter is called are
     * dropped by the safe calls.
     */
    private var heightChangeListener: HeightChangeListener? = null
    private var clickListener: ClickListener? = null

    init {
        // Inflating with this as the parent attaches the layout's children directly to this
        // ConstraintLayout, so every lookup below searches that inflated tree.
        val rootView = View.inflate(context, R.layout.layout_reference_detail_header, this)
        container = rootView.findViewById(R.id.cl_reference_detail_header_container)
        coverBg = rootView.findViewById(R.id.view_reference_cover_bg)
        coverImage = rootView.findViewById(R.id.iv_reference_detail_cover)
        nameView = rootView.findViewById(R.id.tv_reference_detail_name)
        verifiedIcon = rootView.findViewById(R.id.iv_reference_verified)
        verifiedText = rootView.findViewById(R.id.tv_reference_verified)
        followersView = rootView.findViewById(R.id.tv_reference_detail_followers_num)
        followStateView = rootView.findViewById(R.id.tv_reference_detail_follow_state)
        avatarView = rootView.findViewById(R.id.iv_reference_creator_avatar)
        nicknameView = rootView.findViewById(R.id.tv_reference_creator_nickname)
        creatorTitleView = rootView.findViewById(R.id.tv_reference_creator_title)
        typeIcon = rootView.findViewById(R.id.iv_reference_type_icon)
        typeNameView = rootView.findViewById(R.id.tv_reference_type_name)

        // The follow button and both author views only forward the stored bean; following and
        // navigation are left to ClickListener.
        ViewClickHelper.setOnClick(followStateView) {
            dispatchFollowClick()
        }

        // 点击作者信息时回调出去
        ViewClickHelper.setOnClick(avatarView) {
            dispatchAuthorClick()
        }
        ViewClickHelper.setOnClick(nicknameView) {
            dispatchAuthorClick()
        }
    }

    /**
     * 懒加载高度为1行的描述view
     */
    private fun ensureOneLineDesc(): ExpandableTextView {
        // On first use, the stub is found and inflated and the resulting text view is looked up by
        // its own id. Later calls skip the stub entirely, because an inflated ViewStub is replaced
        // in the hierarchy and can no longer be found.
        if (null == oneLineDesc) {
            val stub: ViewStub = findViewById(R.id.viewStub_reference_one_line_expand)
            stub.inflate()
            oneLineDesc = findViewById(R.id.tv_source_detail_one_line_desc)
            // 单行内容垂直居中
            oneLineDesc!!.setGravity(Gravity.CENTER_VERTICAL)
            // Registering this view means expanding or collapsing this description reaches onClick
            // below.
            oneLineDesc!!.setExpandOrContractClickListener(this, false)
        }
        return oneLineDesc!!
    }

    /**
     * 懒加载高度为2行的描述view
     */
    private fun ensureTwoLineDesc(): ExpandableTextView {
        // Same lazy pattern as ensureOneLineDesc, but without the vertical-centre gravity.
        if (null == twoLineDesc) {
            val stub: ViewStub = findViewById(R.id.viewStub_reference_two_line_expand)
            stub.inflate()
            twoLineDesc = findViewById(R.id.tv_source_detail_two_line_desc)
            twoLineDesc!!.setExpandOrContractClickListener(this, false)
        }
        return twoLineDesc!!
    }

    /**
     * 懒加载高度为3行的描述view
     */
    private fun ensureThreeLineDesc(): ExpandableTextView {
        // Same lazy pattern as ensureOneLineDesc; only used in large-cover mode when the name fits
        // on one line.
        if (null == threeLineDesc) {
            val stub: ViewStub = findViewById(R.id.viewStub_reference_three_line_expand)
            stub.inflate()
            threeLineDesc = findViewById(R.id.tv_source_detail_three_line_desc)
            threeLineDesc!!.setExpandOrContractClickListener(this, false)
        }
        return threeLineDesc!!
    }

    /**
     * Forwards the possibly null stored bean; nothing happens when no ClickListener is set.
     */
    private fun dispatchAuthorClick() {
        clickListener?.onAuthorClicked(referenceBean)
    }

    private fun dispatchFollowClick() {
        clickListener?.onFollowClicked(referenceBean)
    }

    /**
     * Reads only the stored bean, so calling it again after that bean's follow fields change
     * redraws the count and button without reloading images. A null bean or null count shows 0
     * with the unfollowed style, and a count of 1234 is shown as 1234.
     */
    fun refreshFollowInfo() {
        val followersCount = referenceBean?.followersCount ?: 0
        followersView.text = String.format("%d", followersCount)

        if (referenceBean?.isFollowed == true) {
            followStateView.setBackgroundResource(R.drawable.shape_user_info_btn_followed)
            followStateView.setTextColor(Color.parseColor("#FFFFFF"))
            followStateView.setText(R.string.user_followed)
        } else {
            followStateView.setBackgroundResource(R.drawable.shape_user_info_btn_follow)
            followStateView.setTextColor(Color.parseColor("#8690A8"))
            followStateView.setText(R.string.user_follow)
        }
    }

    /**
     * Every status, including null, produces the same callback because the status argument is
     * ignored; a listener that needs the new state must work it out itself.
     */
    override fun onClick(p0: StatusType?) {
        clickListener?.onDescriptionExpandChanged(this.referenceBean)
    }

    /**
     * Runs after super has measured the children, so container.measuredHeight is current. Only a
     * change is reported, which keeps repeated measure passes from flooding the listener. For
     * example, a 300 px container on a density-3 screen gives 300 + 30 = 330. The callback runs
     * inside the measure pass.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 通知高度变化
        if (lastContainerHeight != container.measuredHeight) {
            lastContainerHeight = container.measuredHeight
            // The reported height is the container height plus SizeUtils.dp2px(10f), the bottom margin
            // included in headerHeight.
            headerHeight = lastContainerHeight + SizeUtils.dp2px(10f)

            // 当header高度变化时回调出去
            heightChangeListener?.onHeightChanged(headerHeight)
        }
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    fun setHeightChangeListener(heightChangeListener: HeightChangeListener) {
        this.heightChangeListener = heightChangeListener
    }

    /**
     * With no network the method returns before storing the bean, so the previous content and
     * referenceBean stay unchanged. Otherwise the steps run in this order: images, verified and
     * contributor views, type, layout mode, the description listener, the name, and then follow
     * info.
     */
    fun setReferenceBean(bean: ReferenceBean?) {

        if (!NetworkUtils2.isNetworkAvailable(context)) {
            return
        }

        referenceBean = bean

        // 展示封面
        val pictureWidth = SizeUtils.dp2px(4f)
        // CenterCrop runs before RoundedCorners, so the corners are rounded on the cropped image
        // the view actually shows. The cast is needed because transform returns the base options
        // type.
        val options = RequestOptions().transform(
            CenterCrop(),
            RoundedCorners(pictureWidth),
        ) as RequestOptions

        // 封面类型，根据该类型显示不同的样式
        var coverType = 2

        // A null bean, a null cover or an empty cover all take the else branch and show only the
        // placeholder.
        if (!referenceBean?.cover.isNullOrEmpty()) {
            val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(referenceBean!!.cover, 3)

            // The placeholder is loaded as a thumbnail with the same crop and corners, so it looks
            // like the final cover while the URL loads.
            val thumbnailRequest: RequestBuilder<Drawable> = Glide.with(context)
                .load(R.drawable.img_head_placeholder)
                .apply(options)

            Glide.with(context)
                .load(thumbnailUrl)
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.img_head_placeholder)
                .apply(options)
                .thumbnail(thumbnailRequest)
                .into(coverImage)
        } else {
            // The placeholder also goes through Glide so it gets the same rounded styling as a
            // loaded cover.
            Glide.with(context)
                .load(R.drawable.img_head_placeholder)
                .apply(options)
                .into(coverImage)
        }

        if (referenceBean?.isVerified == true) {
            verifiedIcon.visibility = View.VISIBLE
            verifiedText.visibility = View.VISIBLE
        } else {
            verifiedIcon.visibility = View.GONE
            verifiedText.visibility = View.GONE
        }

        // A null bean also reaches the else branch here, hiding all three contributor views.
        if (null != referenceBean?.contributor) {
            avatarView.visibility = View.VISIBLE
            nicknameView.visibility = View.VISIBLE
            creatorTitleView.visibility = View.VISIBLE

            if (referenceBean?.isVerified == true) {
                // 已认证资料：头像使用较大的左边距
                var avatarLayoutParams = avatarView.layoutParams as ConstraintLayout.LayoutParams
                // The title width is capped against screen width. On a 1080 px, density-3 screen,
                // verified gives 1080 - 888 = 192 px and unverified gives 1080 - 579 = 501 px.
                avatarLayoutParams.marginStart = SizeUtils.dp2px(98f)
                avatarView.layoutParams = avatarLayoutParams
                creatorTitleView.maxWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(296f)
            } else {
                // 未认证资料：头像使用较小的左边距
                val avatarLayoutParams = avatarView.layoutParams as ConstraintLayout.LayoutParams
                avatarLayoutParams.marginStart = SizeUtils.dp2px(20f)
                avatarView.layoutParams = avatarLayoutParams
                creatorTitleView.maxWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(193f)
            }

            // 头像
            val avatarCornerRadius = SizeUtils.dp2px(10f)
            val baseOptions = RequestOptions().transform(
                CenterCrop(),
                RoundedCorners(avatarCornerRadius),
            ) as RequestOptions

            // The !! below relies on this null-and-empty check on the same chain.
            if (!referenceBean?.contributor?.avatar.isNullOrEmpty()) {
                val avatarUrl = referenceBean!!.contributor!!.avatar
                val avatarThumbnailUrl = ImageSaveUtils.getThumbnailUrl(avatarUrl!!, 4)

                val thumbnailRequest: RequestBuilder<Drawable> = Glide.with(context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(baseOptions)

                Glide.with(context)
                    .load(avatarThumbnailUrl)
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .apply(baseOptions)
                    .thumbnail(thumbnailRequest)
                    .into(avatarView)
            } else {
                Glide.with(context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(baseOptions)
                    .into(avatarView)
            }

            // A null contributor nickname shows as an empty name rather than the text "null".
            nicknameView.text = referenceBean?.contributor?.nickname ?: ""
        } else {
            avatarView.visibility = View.GONE
            nicknameView.visibility = View.GONE
            creatorTitleView.visibility = View.GONE
        }

        // 处理资料类型相关 ui
        referenceBean?.referenceType.run {
            when (this) {
                "book" -> {
                    // 类型微标
                    typeNameView.setText(R.string.reference_book)
                    typeIcon.setImageResource(R.drawable.ic_reference_type_book)

                    // 封面样式，1为大图模式，2为小图模式
                    coverType = 1
                }
                "series" -> {
                    // 类型图标
                    typeNameView.setText(R.string.reference_series)
                    typeIcon.setImageResource(R.drawable.ic_reference_type_series)

                    // 封面样式，1为大图模式，2为小图模式
                    coverType = 1
                }
                "anime" -> {
                    // 类型微标
                    typeNameView.setText(R.string.reference_anime)
                    typeIcon.setImageResource(R.drawable.ic_reference_type_anime)

                    // 封面样式，1为大图模式，2为小图模式
                    coverType = 1
                }
                "essay" -> {
                    // 类型微标
                    typeNameView.setText(R.string.reference_essay)
                    typeIcon.setImageResource(R.drawable.ic_reference_type_essay)

                    // 封面样式，1为大图模式，2为小图模式
                    coverType = 2
                }
                "song" -> {
                    // 类型微标
                    typeNameView.setText(R.string.reference_song)
                    typeIcon.setImageResource(R.drawable.ic_reference_type_song)

                    // 封面样式，1为大图模式，2为小图模式
                    coverType = 2
                }
                "movie" -> {
                    // 类型微标
                    typeNameView.setText(R.string.reference_movie)
                    typeIcon.setImageResource(R.drawable.ic_reference_type_movie)

                    // 封面样式，1为大图模式，2为小图模式
                    coverType = 1
                }
                else -> {
                    // 类型微标
                    typeNameView.setText(R.string.reference_unknown)
                    typeIcon.setImageResource(R.drawable.ic_reference_type_unknown)

                    // 封面样式，1为大图模式，2为小图模式
                    coverType = 2
                }
            }
        }

        // 根据是否为大图模式，调整 UI 中的个别 View
        if (coverType == 1) {
            // 大图模式

            // 调整封面背景高度
            val coverBgLayoutParams = coverBg.layoutParams as ConstraintLayout.LayoutParams
            // Large mode uses a 140 dp background with a 16 dp followers margin, and small mode
            // uses 100 dp with 26 dp. Assigning layoutParams back requests a new layout.
            coverBgLayoutParams.height = SizeUtils.dp2px(140f)
            coverBg.layoutParams = coverBgLayoutParams

            // 调整关注人数的上边距
            val followersTopMarginLayoutParams = followersView.layoutParams as ConstraintLayout.LayoutParams
            followersTopMarginLayoutParams.topMargin = SizeUtils.dp2px(16f)
            followersView.layoutParams = followersTopMarginLayoutParams
        } else {
            // 小图模式

            // 调整封面背景高度
            val coverBgLayoutParams2 = coverBg.layoutParams as ConstraintLayout.LayoutParams
            coverBgLayoutParams2.height = SizeUtils.dp2px(100f)
            coverBg.layoutParams = coverBgLayoutParams2

            // 调整关注人数的上边距
            val followersTopMarginLayoutParams = followersView.layoutParams as ConstraintLayout.LayoutParams
            followersTopMarginLayoutParams.topMargin = SizeUtils.dp2px(26f)
            followersView.layoutParams = followersTopMarginLayoutParams
        }

        // The listener captures this val, so it uses the cover mode decided in this call.
        val style = coverType

        // The pre-draw callback runs after the next layout, when nameView.lineCount reflects the
        // name set further down. Each call of setReferenceBean adds one listener.
        nameView.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {

                    // 取消监听，防止回调多次
                    nameView.viewTreeObserver.removeOnPreDrawListener(this)

                    val nameLineNum = nameView.lineCount
                    // The description height balances against the name: one-line name with large
                    // cover gives three lines, one-line name with small cover gives two, a longer
                    // name with large cover gives two, and a longer name with small cover gives
                    // one. An empty name has lineCount 0 and counts as one line.
                    val descView = if (nameLineNum <= 1) {
                        // 名称仅有一行时：
                        // 如果是大图模式，使用三行文本样式
                        // 如果是小图模式，使用两行文本样式
                        if (style == 1) {
                            // 显示三行
                            ensureThreeLineDesc()
                        } else {
                            ensureTwoLineDesc()
                        }
                    } else {
                        // 名称超过1行时：
                        // 如果是大图模式，使用两行文本样式
                        // 如果是小图模式，使用一行文本样式
                        if (style == 1) {
                            // 显示两行
                            ensureTwoLineDesc()
                        } else {
                            ensureOneLineDesc()
                        }
                    }
                    // Views that were never inflated are null and are skipped, so a description
                    // shown for a previous bean is hidden when a different height is chosen.
                    listOf(oneLineDesc, twoLineDesc, threeLineDesc).forEach {
                        it?.visibility = if (it === descView) View.VISIBLE else View.GONE
                    }
                    // The description is read from the stored bean when the callback runs, not
                    // when it was registered.
                    descView.setContent(referenceBean?.description ?: "")

                    // Returning false cancels this frame, so the next draw already includes the
                    // description's visibility change.
                    return false
                }
            },
        )

        nameView.text = referenceBean?.name ?: ""

        // 关注情况
        refreshFollowInfo()
    }

    /**
     * All three callbacks receive the stored bean, which may be null.
     */
    interface ClickListener {
        fun onFollowClicked(bean: ReferenceBean?)
        fun onAuthorClicked(bean: ReferenceBean?)
        fun onDescriptionExpandChanged(bean: ReferenceBean?)
    }

    interface HeightChangeListener {
        /**
         * newHeight is in pixels and already includes the 10 dp bottom margin.
         */
        fun onHeightChanged(newHeight: Int)
    }
}
