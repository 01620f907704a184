/*
 * Builds one full-screen page for a sentence: a horizontal pager of picture views over a colored
 * background, the creator's avatar and nickname at the top, and a bottom panel with the source and
 * the text. setSentenceBean fills every part from one SentenceBean, reusing picture children
 * already in the container and hiding the extra ones. The pager reports page changes through
 * onPageChanged, which moves pageIndex and updates the counter. Each picture reports its colors
 * through onPositionChange, which recolors the view only when the report comes from the current
 * page. setBottomAlpha fades and slides the overlay, and the click handlers read that same alpha
 * to ignore taps on faded views.
 */
package tech.quamerel.judourili.ui.screenshot

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import tech.quamerel.judourili.util.ViewClickHelper

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * Serves as the pager's page listener and as the color and click listener of each picture it
 * creates, forwarding clicks to the one ImageClickListener set from outside.
 */
class ScreenshotSentenceItemView : ConstraintLayout, ScreenshotScrollView.PageChangeListener, PositionListener,
    ImageClickListener {

    /**
     * Null until setSentenceBean is first called; the click handlers and getCurrentPicture return
     * early while it is null.
     */
    private var sentenceBean: SentenceBean? = null
    private var clickListener: ImageClickListener? = null

    /**
     * Index of the visible page, reset to 0 for each new sentence and moved by onPageChanged; it
     * indexes both the pictures list and the children of horizontalContainer, which line up one to
     * one.
     */
    private var pageIndex = 0

    private lateinit var creatorAvatar: ImageView
    private lateinit var creatorNickname: TextView
    private lateinit var horizontalScroll: ScreenshotScrollView
    private lateinit var horizontalContainer: LinearLayout
    private lateinit var imgCount: TextView
    private lateinit var contentContainer: ConstraintLayout
    private lateinit var sourceCover: ImageView
    private lateinit var sourceName: TextView
    private lateinit var contentScroll: ScrollView
    private lateinit var contentText: TextView
    private lateinit var handleBg: View

    constructor(context: Context) : super(context, null, 0)

    init {
        // Inflating with this as root attaches the layout to this view, so the lookups below
        // search this view's own tree.
        val view = View.inflate(context, R.layout.layout_screenshot_sentence_item, this)
        creatorAvatar = view.findViewById(R.id.iv_screenshot_creator_avatar)
        creatorNickname = view.findViewById(R.id.tv_screenshot_creator_nickname)
        horizontalScroll = view.findViewById(R.id.sv_screenshot_horizontal)
        horizontalContainer = view.findViewById(R.id.ll_screenshot_horizontal_container)
        imgCount = view.findViewById(R.id.tv_screenshot_img_count)
        contentContainer = view.findViewById(R.id.cl_screenshot_content_container)
        sourceCover = view.findViewById(R.id.iv_screenshot_source_cover)
        sourceName = view.findViewById(R.id.tv_screenshot_source_name)
        contentScroll = view.findViewById(R.id.sv_screenshot_content)
        contentText = view.findViewById(R.id.tv_screenshot_content)
        handleBg = view.findViewById(R.id.view_screenshot_handle_bg)

        // After this, onPageChanged runs for each page the pager reports.
        horizontalScroll.setPageChangeListener(this)

        // img count的topMargin
        var anchorLocOnScreen = BarUtils.getStatusBarHeight()
        // Both top margins add the status bar height so the counter and the avatar sit below the
        // bar; with a 24 px bar at 3x density the counter gets 64*3+24 = 216 px.
        var params = imgCount.layoutParams as ConstraintLayout.LayoutParams
        params.topMargin = SizeUtils.dp2px(64f) + anchorLocOnScreen
        imgCount.layoutParams = params

        // creator的topMargin
        params = creatorAvatar.layoutParams as ConstraintLayout.LayoutParams
        params.topMargin = anchorLocOnScreen + SizeUtils.dp2px(10f)
        creatorAvatar.layoutParams = params

        // Taps on the creator open the profile, and taps on the source open the author or
        // reference page; each handler returns early while its view is fully faded.
        ViewClickHelper.setOnClick(creatorAvatar) { openUserProfile() }
        ViewClickHelper.setOnClick(creatorNickname) { openUserProfile() }
        ViewClickHelper.setOnClick(sourceCover) { openSourceDetail() }
        ViewClickHelper.setOnClick(sourceName) { openSourceDetail() }
    }

    private fun applyBackgroundColor(color: Int) {
        // The view itself takes the full color. The handle and the content panel share the value
        // ColorUtils.setAlphaComponent derives with 0.5.
        val bgColor = ColorUtils.setAlphaComponent(color, 0.5f)
        setBackgroundColor(color)
        handleBg.setBackgroundColor(bgColor)
        contentContainer.setBackgroundColor(bgColor)
    }

    private fun openUserProfile() {
        // A view at alpha 0 still receives taps, so a tap on the hidden header is ignored here
        // instead of opening the profile.
        sentenceBean ?: return
        if (creatorAvatar.alpha == 0f) {
            return
        }

        // Stops when user or uid is missing, which makes the non-null assertions on the next line
        // hold.
        sentenceBean?.user?.uid ?: return
        JumpRouter.openUserDetail(ActivityUtils.getActivityByContext(context), sentenceBean!!.user!!.uid!!.toString())
    }

    private fun openSourceDetail() {
        sentenceBean ?: return
        if (contentContainer.alpha == 0f) {
            return
        }

        // The author takes priority over the reference, the same order setSentenceBean uses to
        // choose what sourceCover and sourceName show, so the tap opens whatever is displayed.
        if (sentenceBean!!.author != null) {
            sentenceBean!!.author?.id ?: return
            JumpRouter.openAuthorDetail(
                ActivityUtils.getActivityByContext(context),
                sentenceBean!!.author!!.id.toString(),
                sentenceBean!!.author!!
            )
        } else if (sentenceBean!!.reference != null && sentenceBean!!.reference!!.id != 32192L) {
            // A reference with id 32192 is neither shown nor opened; for any other id this check
            // guards the assertion below.
            sentenceBean!!.reference?.id ?: return
            JumpRouter.openReferenceDetail(
                ActivityUtils.getActivityByContext(context),
                sentenceBean!!.reference!!.id.toString(),
                sentenceBean!!.reference!!
            )
        }
    }

    /**
     * Returns null when there is no sentence, the pictures list is null or empty, or pageIndex is
     * past its end, for example pageIndex 3 with 2 pictures.
     */
    fun getCurrentPicture(): PictureBean? {
        sentenceBean ?: return null
        if (sentenceBean!!.pictures.isNullOrEmpty()) {
            return null
        }
        if (pageIndex >= sentenceBean!!.pictures!!.size) {
            return null
        }
        return sentenceBean!!.pictures!![pageIndex]
    }

    fun getContentContainer(): ViewGroup {
        return contentContainer
    }

    fun setClickListener(listener: ImageClickListener) {
        clickListener = listener
    }

    fun setSentenceBean(sentenceBean: SentenceBean) {
        // Rebinding a sentence that is == to the current one returns early, so the page position
        // and loaded images are kept.
        if (this.sentenceBean == sentenceBean) {
            return
        }
        this.sentenceBean = sentenceBean
        // A new sentence always starts on its first picture, so the index and the scroll offset
        // are reset together.
        pageIndex = 0
        horizontalScroll.scrollTo(0, 0)

        val picLength = sentenceBean.pictures?.size ?: 0
        // The counter appears only for two or more pictures; with 3 pictures it starts as 1/3.
        if (picLength <= 1) {
            imgCount.visibility = View.GONE
        } else {
            imgCount.visibility = View.VISIBLE
            imgCount.text = String.format("1/%d", picLength)
        }
        var itemView: ScreenshotImageView?
        for (i in 0 until picLength) {
            // Children are reused across bindings: slot i is created only when the container has
            // fewer than i+1 children, so the container grows to the largest picture count bound
            // so far and never shrinks.
            itemView = horizontalContainer.getChildAt(i) as ScreenshotImageView?
            if (itemView == null) {
                itemView = ScreenshotImageView(context)
                // index ties the child to its page, and the child reports it back in
                // onPositionChange, where it is compared with pageIndex.
                itemView.index = i
                itemView.setColorListener(this)
                itemView.setClickListener(this)
                horizontalContainer.addView(itemView)

                // Each page is one app-screen width wide, so page i starts at i times that width
                // inside the horizontal scroll.
                val itemWidth = ScreenUtils.getAppScreenWidth()
                val params = LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT)
                params.gravity = Gravity.CENTER_VERTICAL
                itemView.layoutParams = params
            } else {
                itemView.visibility = View.VISIBLE
            }
            // A null url reaches setCover as an empty string.
            itemView.setCover(sentenceBean.pictures!![i].url ?: "")
        }

        // Children beyond picLength are left from an earlier sentence with more pictures; they are
        // hidden rather than removed so later bindings can reuse them.
        if (horizontalContainer.childCount > picLength) {
            for (i in picLength until horizontalContainer.childCount) {
                horizontalContainer.getChildAt(i)?.visibility = View.GONE
            }
        }

        // Without network, the creator and source pictures below fall back to their default
        // drawables.
        val isOnline = NetworkUtils2.isAvailable(context)

        // These flags decide at the end whether the bottom panel is shown at all.
        var isSourceShow = false
        var isContentShow = false

        val corners = SizeUtils.dp2px(12f)
        var options: RequestOptions = RequestOptions()
            .transform(CenterCrop(), RoundedCorners(corners))

        // The default avatar drawable is passed as a thumbnail request, so it is drawn with the
        // same crop and corners while the real avatar loads.
        var thumbUrl = ImageSaveUtils.getThumbnailUrl(sentenceBean.user?.avatar ?: "", 5)
        var holderRequest = Glide.with(this)
            .load(R.drawable.ic_default_avatar)
            .apply(options)
        Glide.with(this)
            .load(if (isOnline) thumbUrl else null)
            .placeholder(R.drawable.img_head_placeholder)
            .error(R.drawable.ic_default_avatar)
            .apply(options)
            .thumbnail(holderRequest)
            .into(creatorAvatar)

        creatorNickname.text = sentenceBean.user?.nickname ?: ""

        // The author cover is rounded by 16 dp and falls back to the default avatar, while the
        // reference cover below is rounded by only 1 dp and falls back to the head placeholder.
        if (sentenceBean.author != null) {
            isSourceShow = true
            sourceCover.visibility = View.VISIBLE
            sourceName.visibility = View.VISIBLE

            val corners = SizeUtils.dp2px(16f)
            options = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(corners))
            thumbUrl =
                ImageSaveUtils.getThumbnailUrl(sentenceBean.author?.cover ?: "", 5)
            holderRequest = Glide.with(this)
                .load(R.drawable.ic_default_avatar)
                .apply(options)
            Glide.with(this)
                .load(if (isOnline) thumbUrl else null)
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar)
                .apply(options)
                .thumbnail(holderRequest)
                .into(sourceCover)

            sourceName.text = sentenceBean.author?.name ?: ""
        } else if (sentenceBean.reference != null && sentenceBean.reference!!.id != 32192L) {
            isSourceShow = true
            sourceCover.visibility = View.VISIBLE
            sourceName.visibility = View.VISIBLE

            val corners = SizeUtils.dp2px(1f)
            options = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(corners))
            thumbUrl =
                ImageSaveUtils.getThumbnailUrl(sentenceBean.reference?.cover ?: "", 5)
            holderRequest = Glide.with(this)
                .load(R.drawable.img_head_placeholder)
                .apply(options)
            Glide.with(this)
                .load(if (isOnline) thumbUrl else null)
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.img_head_placeholder)
                .apply(options)
                .thumbnail(holderRequest)
                .into(sourceCover)

            sourceName.text = sentenceBean.reference?.name ?: ""
        } else {
            // With neither source, only the cover and name are hidden; the text may still keep the
            // panel visible.
            sourceCover.visibility = View.GONE
            sourceName.visibility = View.GONE
        }

        // Null or empty text hides the content scroll.
        if (sentenceBean.content.isNullOrEmpty()) {
            contentScroll.visibility = View.GONE
        } else {
            isContentShow = true
            contentScroll.visibility = View.VISIBLE
            contentText.text = sentenceBean.content ?: ""
        }

        // The panel is hidden only when neither a source nor text was bound.
        if (!isSourceShow && !isContentShow) {
            contentContainer.visibility = View.GONE
        } else {
            contentContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Colors from pages other than the current one are ignored, so a picture that finishes loading
     * offscreen does not recolor the view; foregroundColor is not used here.
     */
    override fun onPositionChange(backgroundColor: Int, foregroundColor: Int, index: Int) {
        if (index == pageIndex) {
            applyBackgroundColor(backgroundColor)
        }
    }

    override fun onImageClick() {
        clickListener?.onImageClick()
    }

    override fun onPageChanged(index: Int) {
        (horizontalContainer.getChildAt(pageIndex) as ScreenshotImageView?)?.setScale(1f)
        pageIndex = index
        // The counter update and the recolor run only while the counter is visible, which means
        // two or more pictures; with a single picture the color comes only from onPositionChange.
        if (imgCount.visibility == View.VISIBLE) {
            imgCount.text =
                String.format("%d/%d", pageIndex + 1, sentenceBean?.pictures?.size ?: 0)
            // Falls back to #333333 when the child or its coverColor is null.
            val itemView = horizontalContainer.getChildAt(pageIndex) as ScreenshotImageView?
            applyBackgroundColor(itemView?.coverColor ?: Color.parseColor("#333333"))
        }
    }

    /**
     * Releasing a touch on a picture is forwarded in the same way as an image click.
     */
    override fun onTouchReleased() {
        clickListener?.onImageClick()
    }

    /**
     * The header views fade in place, while the handle and the content panel also slide down as
     * alpha drops.
     */
    fun setBottomAlpha(alpha: Float) {
        contentContainer.alpha = alpha
        handleBg.alpha = alpha
        creatorAvatar.alpha = alpha
        creatorNickname.alpha = alpha
        imgCount.alpha = alpha

        // Alpha 1 leaves no offset, alpha 0 shifts the full SizeUtils.dp2px(64f), and alpha 0.5 shifts half
        // of it.
        val translate = (1f - alpha) * SizeUtils.dp2px(64f)
        handleBg.translationY = translate
        contentContainer.translationY = translate
    }

    fun clearState() {

    }

    fun resetState() {

    }

    fun saveState() {

    }

    fun restoreState() {

    }
}
