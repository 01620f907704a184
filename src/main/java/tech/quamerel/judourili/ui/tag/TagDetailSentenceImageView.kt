/*
 * Shows one sentence's first picture as a full-screen cover with a shadow frame, a background
 * coloured from the image, and a content layer that can be swapped for a full-screen overlay.
 * onMeasure records the height-to-width ratio of the framed area once. Each load result then goes
 * through updateLayout, which picks a full-bleed or an inset cover by comparing that ratio with
 * the image's own. setSentenceBean resets the layers and starts the load, taps on the cover open
 * an image viewer, and taps on the overlay notify the listener and bring the content back.
 */
package tech.quamerel.judourili.ui.tag

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.palette.graphics.Palette
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import tech.quamerel.judourili.GlideApp
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.ui.share.ShareShadowBgView
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.onClick
import kotlin.math.ceil

class TagDetailSentenceImageView : ConstraintLayout {

    private var coverImage: ImageView
    private var fullscreenBg: FrameLayout
    private var contentBg: FrameLayout
    private var shadowView: ShareShadowBgView
    private var sentenceBean: SentenceBean? = null

    private var screenWidth = ScreenUtils.getScreenWidth()
    private var screenHeight = ScreenUtils.getScreenHeight()
    private var statusBarHeight = BarUtils.getStatusBarHeight()
    /**
     * Height over width of the framed cover area, which stays 0 until the first measure pass.
     */
    private var screenRatio = 0f
    private var clickListener: FullscreenListener? = null

    constructor(context: Context) : super(context, null, 0) {
        val view = View.inflate(context, R.layout.layout_tag_detail_sentence_image_view, this)
        coverImage = view.findViewById(R.id.tv_tag_detail_sentence_cover)
        fullscreenBg = view.findViewById(R.id.cl_tag_detail_sentence_content_fullscreen_bg)
        contentBg = view.findViewById(R.id.cl_tag_detail_sentence_content_bg)
        shadowView = view.findViewById(R.id.view_tag_detail_sentence_shadow)
        coverImage.onClick {
            showPictures(coverImage)
        }
        fullscreenBg.onClick {
            clickListener?.onTap()
            fadeContent(false)
        }

        // The content layer's background fades from transparent at the top to translucent black at
        // the bottom.
        val bg = GradientDrawable()
        bg.colors = intArrayOf(Color.parseColor("#00000000"), Color.parseColor("#4d000000"))
        bg.gradientType = GradientDrawable.LINEAR_GRADIENT
        bg.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        contentBg.background = bg

        // This runs before any measure, so screenRatio and height are both 0. The full-bleed
        // branch is taken, and the shadow gets side margins of half the app width each.
        updateLayout(1f)
    }

    private fun showPictures(view: ImageView) {
        val urls = ArrayList<String>()
        // Requires an earlier setSentenceBean with non-null pictures, or the !! throws. The viewer
        // always opens at index 0 and is passed the tapped view.
        sentenceBean!!.pictures!!.forEachIndexed { _, pictureBean ->
            urls.add(
                ImageSaveUtils.getThumbnailUrl(
                pictureBean.url,
                1)
            )
        }
        JumpRouter.showImageViewer(
            context, sentenceBean!!.pictures, urls, view,
            0)
    }

    /**
     * Places the cover and the shadow frame for an image whose height is imageRatio times its
     * width. Every branch sets all four margins, so no value from an earlier image carries over.
     */
    private fun updateLayout(imageRatio: Float) {
        // Image taller than the framed area: the cover fills the whole view
        if (imageRatio > screenRatio) {
            val coverLayoutParams = coverImage.layoutParams as LayoutParams
            coverLayoutParams.topMargin = 0
            coverLayoutParams.bottomMargin = 0
            coverLayoutParams.marginStart = 0
            coverLayoutParams.marginEnd = 0
            coverImage.layoutParams = coverLayoutParams

            val containerWidth = ScreenUtils.getAppScreenWidth()
            val imageViewRatio = height.toFloat() / containerWidth

            // Image taller than the view itself, which reads its current laid-out height: the
            // shadow takes the image's fitted width, centred. A 1080 wide, 2000 high view with
            // ratio 2.5 gives an 800 wide image and 140 on each side.
            if (imageRatio > imageViewRatio) {
                val ivWidth = height / imageRatio
                val halfMargin = ceil((containerWidth - ivWidth) / 2).toInt()
                val shadowLayoutParams = shadowView.layoutParams as LayoutParams
                shadowLayoutParams.topMargin = 0
                shadowLayoutParams.bottomMargin = 0
                shadowLayoutParams.marginStart = halfMargin
                shadowLayoutParams.marginEnd = halfMargin
                shadowView.layoutParams = shadowLayoutParams
            } else {
                // Image wider than the view: the margins are half the unused height. The same view
                // with ratio 1.5 gives about (1.852 - 1.5) × 1080 / 2 = 190 at top and bottom.
                val halfMargin = ceil((imageViewRatio - imageRatio) * containerWidth / 2).toInt()
                val shadowLayoutParams = shadowView.layoutParams as LayoutParams
                shadowLayoutParams.topMargin = halfMargin
                shadowLayoutParams.bottomMargin = halfMargin
                shadowLayoutParams.marginStart = 0
                shadowLayoutParams.marginEnd = 0
                shadowView.layoutParams = shadowLayoutParams
            }
        } else {
            // Image wider than the frame: the cover sits inside fixed insets, and the shadow keeps
            // full width with equal top and bottom margins. A 960 px frame with screenRatio 1.4
            // and image ratio 1.0 gives ceil(0.4 × 960 / 2) = 192.
            val halfMargin = ceil(
                (screenRatio - imageRatio)
                * (ScreenUtils.getAppScreenWidth() - SizeUtils.dp2px(40f))
                / 2
            ).toInt()

            val coverLayoutParams = coverImage.layoutParams as LayoutParams
            // These insets must match the ones subtracted in onMeasure, or screenRatio no longer
            // describes this box.
            coverLayoutParams.topMargin = statusBarHeight + SizeUtils.dp2px(64f)
            coverLayoutParams.bottomMargin = SizeUtils.dp2px(171f)
            coverLayoutParams.marginStart = SizeUtils.dp2px(20f)
            coverLayoutParams.marginEnd = SizeUtils.dp2px(20f)
            coverImage.layoutParams = coverLayoutParams

            val shadowLayoutParams = shadowView.layoutParams as LayoutParams
            shadowLayoutParams.topMargin = halfMargin
            shadowLayoutParams.bottomMargin = halfMargin
            shadowLayoutParams.marginStart = 0
            shadowLayoutParams.marginEnd = 0
            shadowView.layoutParams = shadowLayoutParams
        }
    }

    /**
     * When fadeOut is true, the full-screen layer fades in and the content layer is hidden at the
     * end. When false, the reverse happens. Whichever layer is appearing is made visible at the
     * start so its alpha change can be seen.
     */
    fun fadeContent(fadeOut: Boolean) {
        val animator = ObjectAnimator.ofFloat(fullscreenBg, "alpha",
            if (fadeOut) 0f else 1f, if (fadeOut) 1f else 0f)
        animator.duration = 200
        animator.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                if (fadeOut) {
                    contentBg.visibility = View.GONE
                } else {
                    fullscreenBg.visibility = View.GONE
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
                if (fadeOut) {
                    fullscreenBg.visibility = View.VISIBLE
                } else {
                    contentBg.visibility = View.VISIBLE
                }
            }
        })
        animator.start()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Height / width ratio of the framed cover area, computed once
        if (screenRatio == 0f) {
            val maxWidth = ScreenUtils.getAppScreenWidth() - SizeUtils.dp2px(40f)
            screenRatio =
                (measuredHeight - statusBarHeight
                        - SizeUtils.dp2px(64f)
                        - SizeUtils.dp2px(171f)
                ) .toFloat() / maxWidth
        }
    }

    fun setClickListener(listener: FullscreenListener) {
        this.clickListener = listener
    }

    fun setSentenceBean(sentence: SentenceBean) {
        sentenceBean = sentence
        // Each new bean starts with the content layer showing and the shadow hidden until a bitmap
        // arrives.
        fadeContent(false)
        shadowView.visibility = View.GONE

        // Without a network no request is made, so the previous cover, layout and background stay.
        // Needs at least one picture, since index 0 throws on an empty list and !! throws on null.
        if (context != null && NetworkUtils2.isNetworkAvailable(context)) {
            val url = ImageSaveUtils.getThumbnailUrl(
                sentence.pictures!![0].url,
                1
            )

            GlideApp.with(context)
                .asBitmap()
                .override(screenWidth, screenHeight)
                .load(url)
                .optionalTransform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                .error(R.drawable.img_placeholder)
                .listener(object : RequestListener<Bitmap> {
                    // On failure the layout falls back to ratio 1 with a dark grey background.
                    // Returning false lets Glide still show the error drawable.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target:
                    Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        updateLayout(1f)
                        setBackgroundColor(Color.parseColor("#333333"))
                        return false
                    }

                    override fun onResourceReady(resource: Bitmap?, model: Any?, target:
                    Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean):
                            Boolean {
                        if (resource == null) {
                            updateLayout(1f)
                            setBackgroundColor(Color.parseColor("#333333"))
                            return false
                        }
                        shadowView.visibility = View.VISIBLE
                        // Height over width, so a 1200 wide, 1800 high bitmap gives 1.5.
                        val ratio = resource.height.toFloat() / resource.width.toFloat()
                        updateLayout(ratio)

                        // Palette works asynchronously and then sets a top-to-bottom gradient from
                        // the muted to the dark muted swatch, using the same grey as fallback.
                        // Returning false lets Glide place the bitmap in coverImage.
                        Palette.from(resource).generate { palette ->
                            val defaultColor = Color.parseColor("#333333")
                            val mutedColor = palette?.getMutedColor(defaultColor) ?: defaultColor
                            val darkMutedColor = palette?.getDarkMutedColor(defaultColor) ?: defaultColor
                            val bg = GradientDrawable()
                            bg.colors = intArrayOf(mutedColor, darkMutedColor)
                            bg.gradientType = GradientDrawable.LINEAR_GRADIENT
                            bg.orientation = GradientDrawable.Orientation.TOP_BOTTOM
                            background = bg
                        }
                        return false
                    }
                })
                .into(coverImage)
        }
    }

    /**
     * Notified when the full-screen layer is tapped, just before the content layer fades back in.
     */
    interface FullscreenListener {
        fun onTap()
    }
}
