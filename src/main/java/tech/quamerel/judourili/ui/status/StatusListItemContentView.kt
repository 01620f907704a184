/*
 * Builds one row of a status list from a StatusBean, showing the publisher's avatar, name, time
 * and member crown, a private marker, the text, the pictures and an action bar with favourite and
 * comment counts. Call setType before setStatusBean, because setStatusBean reads type to decide
 * what to bind, while setType sets the padding, the action bar's visibility and how the text is
 * cut off. Every click goes to a single OnStatusActionListener, and each handler reads the current
 * bean when the click happens. Tapping favourite changes the bean in place and redraws the counts
 * before the listener is told.
 */
package tech.quamerel.judourili.ui.status

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.ui.sentence.ListHandleView
import tech.quamerel.judourili.ui.sentence.SentenceListPicsView
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.NumberFormatter
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * 动态列表中的动态内容
 */
class StatusListItemContentView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs, 0),
    ListHandleView.ClickListener {

    companion object

    /**
     * Radius in pixels, used for both the real avatar and the default avatar so the two look the
     * same.
     */
    private val avatarCornerRadius = SizeUtils.dp2px(18f)
    /**
     * Computed once when the view is built: the screen width minus 132dp. For example, a 1080px
     * screen at density 3 gives 1080 - 396 = 684px.
     */
    private val contentMaxWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(132f)
    /**
     * Private statuses take away another 50dp, so 684px becomes 534px at density 3, which leaves
     * room for the private label and icon.
     */
    private val privateMaxWidth = contentMaxWidth - SizeUtils.dp2px(50f)

    private val containerLayout: ConstraintLayout
    private val avatarView: ImageView
    private val userNameView: TextView
    private val createTimeView: TextView
    private val crownView: ImageView
    private val moreView: ImageView
    private val contentView: TextView
    private val privateTextView: TextView
    private val privateIconView: ImageView
    private val picsView: SentenceListPicsView
    private val handleView: ListHandleView

    /** 展示类型 */
    private var type: Int = 0
    /** 点击事件监听器 */
    private var clickListener: OnStatusActionListener? = null
    /**
     * Stays null until setStatusBean runs, so a click before then passes null or a null user to
     * the listener. onActionClick changes this same object.
     */
    private var statusBean: StatusBean? = null

    init {
        View.inflate(context, R.layout.layout_status_list_item_content, this)
        containerLayout = findViewById(R.id.cl_status_container)
        avatarView = findViewById(R.id.iv_status_user_avatar)
        userNameView = findViewById(R.id.tv_status_user_name)
        createTimeView = findViewById(R.id.tv_status_create_time)
        crownView = findViewById(R.id.iv_status_crown)
        moreView = findViewById(R.id.iv_status_more)
        contentView = findViewById(R.id.tv_status_content)
        privateTextView = findViewById(R.id.tv_status_private)
        privateIconView = findViewById(R.id.iv_status_private)
        picsView = findViewById(R.id.view_status_pics)
        handleView = findViewById(R.id.view_status_handle)

        // The action bar reports its taps back through onActionClick below.
        handleView.clickListener = this
        ViewClickHelper.setOnClick(containerLayout) {
            clickListener?.onContainerClick(statusBean)
        }
        ViewClickHelper.setOnClick(avatarView) {
            clickListener?.onUserClicked(statusBean?.user)
        }
        ViewClickHelper.setOnClick(userNameView) {
            clickListener?.onUserClicked(statusBean?.user)
        }
        // The time label opens the publisher, just like the avatar and the name do.
        ViewClickHelper.setOnClick(createTimeView) {
            clickListener?.onUserClicked(statusBean?.user)
        }
        ViewClickHelper.setOnClick(crownView) {
            clickListener?.onCrownClick2()
        }
        ViewClickHelper.setOnClick(moreView) {
            clickListener?.onMoreClick(statusBean)
        }
    }

    /**
     * 更新数量等统计信息
     */
    private fun updateCounts() {
        // A null flag counts as not favourite.
        if (statusBean?.isFavourite == true) {
            handleView.setIsFavourite(true)
        } else {
            handleView.setIsFavourite(false)
        }

        // A count of zero or null shows an empty string. A count above 9999, such as 12000, uses
        // NumberFormatter's compact form, and any other count is plain digits, so 9999 shows as
        // "9999".
        if ((statusBean?.favouriteCount ?: 0) == 0) {
            handleView.setFavouriteCountString("")
        } else if ((statusBean?.favouriteCount ?: 0) > 9999) {
            handleView.setFavouriteCountString(NumberFormatter.formatCount(statusBean?.favouriteCount ?: 0))
        } else {
            handleView.setFavouriteCountString(String.format("%d", statusBean?.favouriteCount ?: 0))
        }

        // Uses the bean's ready-made comment string, and null shows as empty.
        handleView.setCommentCountString(statusBean?.commentCountString ?: "")
    }

    private fun bindStatusUser() {
        // Every field may be null. With no user, the name is empty, the default avatar is used and
        // the crown is hidden.
        bindUser(
            statusBean?.user?.avatar,
            statusBean?.user?.nickname,
            statusBean?.timeString,
            statusBean?.user?.isMember,
            statusBean?.user?.isYearMember,
            statusBean?.user?.nicknameColor
        )
    }

    /**
     * 绑定动态发布者信息
     */
    private fun bindUser(avatar: String?, nickname: String?, time: String?, isMember: Boolean?, isYearMember: Boolean?, nicknameColor: String?) {
        userNameView.text = nickname ?: ""
        createTimeView.text = time ?: ""

        // The network is checked on every bind, so the same bean can show a different avatar
        // depending on the connection.
        val isNetworkAvailable = NetworkUtils2.isNetworkAvailable(context)
        // With no network the avatar view shows the default avatar with the same rounded-corner
        // options.
        if (isNetworkAvailable) {
            var requestOptions = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(avatarCornerRadius))

            // This request is the thumbnail, so the rounded default avatar shows while the remote
            // image loads.
            val defaultRequest = Glide.with(context)
                .load(R.drawable.ic_default_avatar)
                .apply(requestOptions)

            if (!avatar.isNullOrEmpty()) {
                // Requests a thumbnail version of the URL through ImageSaveUtils instead of
                // loading the stored avatar path directly.
                val avatarUrl = ImageSaveUtils.getThumbnailUrl(avatar, 4)
                Glide.with(context)
                    .load(avatarUrl)
                    .placeholder(R.drawable.img_head_placeholder)
                    .error(R.drawable.ic_default_avatar)
                    .apply(requestOptions)
                    .thumbnail(defaultRequest)
                    .into(avatarView)
            } else {
                Glide.with(context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(requestOptions)
                    .into(avatarView)
            }
        } else {
            Glide.with(context)
                .load(R.drawable.ic_default_avatar)
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(avatarCornerRadius)))
                .into(avatarView)
        }

        // A null isMember counts as not a member. Both branches set the crown and the name colour,
        // so a new bind never keeps the values from an earlier bean.
        if (isMember == true) {
            crownView.setVisibility(VISIBLE)
            crownView.setImageResource(UserSessionUtil.getMemberBadgeRes(isYearMember == true))
            // Members with no custom colour get the same default colour as non-members.
            if (nicknameColor.isNullOrEmpty()) {
                userNameView.setTextColor(Color.parseColor("#333333"))
            } else {
                userNameView.setTextColor(Color.parseColor(nicknameColor))
            }
        } else {
            crownView.setVisibility(GONE)
            userNameView.setTextColor(Color.parseColor("#333333"))
        }
    }

    /**
     * The bean is toggled and the counts redrawn only when the session is valid and the action is
     * 0. The listener is told about every action either way, so it handles signed-out users
     * itself.
     */
    override fun onActionClick(action: Int) {
        if (UserSessionUtil.isSessionValid()) {
            if (action == 0) {
                // Flips the current flag, with null treated as false, so a first tap always sets
                // favourite to true.
                statusBean?.favouriteStateChanged(statusBean?.isFavourite != true)
                updateCounts()
            }
        }
        clickListener?.onHandleAction(statusBean, action)
    }

    fun setClickListener(listener: OnStatusActionListener?) {
        clickListener = listener
    }

    fun setStatusBean(statusBean: StatusBean) {
        this.statusBean = statusBean

        // 处理设置为私密后UI
        if (statusBean.isPrivate == true) {
            // A private status gets a narrower name so the label and icon fit next to it. The else
            // branch puts back the full width and hides them, so a reused view does not keep the
            // marker.
            userNameView.setMaxWidth(privateMaxWidth)
            privateTextView.visibility = VISIBLE
            privateIconView.visibility = VISIBLE
        } else {
            userNameView.setMaxWidth(contentMaxWidth)
            privateTextView.visibility = GONE
            privateIconView.visibility = GONE
        }
        // Type 0 binds the user and the counts. Types 1 and 2 bind only the user, because setType
        // hides their action bar. Any other value leaves the user area as it was.
        when (type) {
            0 -> {
                bindStatusUser()
                updateCounts()
            }
            1, 2 -> {
                bindStatusUser()
            }
            else -> {}
        }

        val content = statusBean.content
        // Null or empty content hides the text view, so no empty gap is left.
        if (!content.isNullOrEmpty()) {
            contentView.setVisibility(VISIBLE)
            contentView.text = content
        } else {
            contentView.setVisibility(GONE)
        }

        val pictures = statusBean.pictures
        // The pictures view is shown and filled only when at least one picture exists.
        if (!pictures.isNullOrEmpty()) {
            picsView.setVisibility(VISIBLE)
            picsView.setPics(pictures)
        } else {
            picsView.setVisibility(GONE)
        }
    }

    fun setType(type: Int) {
        this.type = type

        // Types 1 and 2 add 20dp of bottom padding in place of the hidden action bar.
        val dp20 = SizeUtils.dp2px(20f)
        when (this.type) {
            0 -> {
                // Type 0 clears the padding, which undoes the 20dp that an earlier type 1 or 2 may
                // have set.
                containerLayout.setPadding(0, 0, 0, 0)
                handleView.setVisibility(VISIBLE)
            }
            2 -> {
                containerLayout.setPadding(0, 0, 0, dp20)
                handleView.setVisibility(GONE)
            }
            1 -> {
                containerLayout.setPadding(0, 0, 0, dp20)
                handleView.setVisibility(GONE)
                // Type 1 removes the line limit and the ellipsis so the full text shows, and
                // switches the pictures view to detail mode. No other type sets these back, so a
                // view stays this way once it has been given type 1.
                contentView.setMaxLines(Int.MAX_VALUE)
                contentView.setEllipsize(null)
                picsView.inDetail = true
            }
            else -> {}
        }
    }

    /**
     * 动态内容的点击事件回调
     */
    interface OnStatusActionListener {
        /** 底部操作栏的点击事件 */
        fun onHandleAction(bean: StatusBean?, action: Int)
        /** 点击整个动态 */
        fun onContainerClick(bean: StatusBean?)
        /** 发送者信息的点击事件 */
        fun onUserClicked(user: UserBean?)
        /** 皇冠点击事件 */
        fun onCrownClick2()
        /** 更多点击 */
        fun onMoreClick(bean: StatusBean?)
    }
}
