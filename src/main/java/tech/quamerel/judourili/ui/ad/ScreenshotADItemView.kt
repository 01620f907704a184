/*
 * Shows one native ad on a screenshot card, taking the ad from a SentenceBean and drawing it from
 * one of two ad SDKs. setSentenceBean asks the bean for its ad, adds it to the manager list chosen
 * by dspIndex, then passes it to setCSJBean, which renders an express ad into a frame, or to
 * setGDTBean, which binds the ad's fields, image or video into the layout. While the view is
 * attached, EventBus messages about ad requests for position type 3 make it rebind, or fetch
 * another ad and switch dspType. The backgrounds are tinted from a colour that Palette takes from
 * the loaded bitmap. Each set call clears the other SDK's bean, so at most one of gdtBean and
 * csjBean is non-null after it.
 */
package tech.quamerel.judourili.ui.ad

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.palette.graphics.Palette
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.qq.e.ads.nativ.MediaView
import com.qq.e.ads.nativ.NativeADEventListener
import com.qq.e.ads.nativ.NativeADMediaListener
import com.qq.e.ads.nativ.widget.NativeAdContainer
import com.qq.e.comm.util.AdError
import tech.quamerel.judourili.GlideApp
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * The root is itself a NativeAdContainer and is the view tintBackground colours, while GDT ads are
 * bound to the inner adContainer from the layout.
 */
class ScreenshotADItemView: NativeAdContainer {
    private lateinit var adContainer: NativeAdContainer
    private lateinit var clickContainer: ConstraintLayout
    private lateinit var sourceCover: ImageView
    private lateinit var sourceName: TextView
    private lateinit var contentText: TextView
    private lateinit var contentContainer: ConstraintLayout
    private lateinit var csjContainer: FrameLayout
    private lateinit var dspCover: ImageView
    private lateinit var mediaView: MediaView
    private var sentenceBean: SentenceBean? = null
    private var gdtBean: GDTBean? = null
    private var csjBean: CSJBean? = null
    private lateinit var glideListener: RequestListener<Bitmap>
    private val defaultColor = Color.parseColor("#333333")
    /**
     * Picks which list in CSJManager or GDTManager receives the ad in setSentenceBean, so a caller
     * sets it before passing a bean.
     */
    var dspIndex = 0

    constructor(context: Context) : super(context, null, 0) {
        // Inflating with this as parent attaches the layout's children straight to this view, so
        // the lookups below search the inflated tree.
        val view = View.inflate(context, R.layout.layout_screenshot_dsp_content, this)
        adContainer = view.findViewById(R.id.view_screenshot_dsp_ad_container)
        clickContainer = view.findViewById(R.id.cl_screenshot_click_content)
        sourceCover = view.findViewById(R.id.iv_screenshot_source_cover)
        sourceName = view.findViewById(R.id.tv_screenshot_source_name)
        contentText = view.findViewById(R.id.tv_screenshot_content)
        dspCover = view.findViewById(R.id.iv_screenshot_dsp_ad_cover)
        contentContainer = view.findViewById(R.id.cl_screenshot_content_container)
        csjContainer = view.findViewById(R.id.fl_screenshot_csj_container)
        mediaView = view.findViewById(R.id.view_screenshot_dsp_ad_media)

        // One listener serves both the icon load and the large-image load; both callbacks return
        // false, so Glide still puts the bitmap or error drawable into the target.
        glideListener = object : RequestListener<Bitmap> {
            override fun onLoadFailed(exception: GlideException?, model: Any?,
                                   target: Target<Bitmap?>?, isFirstResource: Boolean): Boolean {
                tintBackground(defaultColor)
                return false
            }

            override fun onResourceReady(bitmap: Bitmap?, model: Any?,
                                      target: Target<Bitmap?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                if (bitmap == null) {
                    tintBackground(defaultColor)
                } else {
                    // Palette runs asynchronously, so the tint lands later, in onGenerated; a
                    // bitmap with no dark muted swatch falls back to defaultColor (#333333).
                    Palette.from(bitmap).generate(object: Palette.PaletteAsyncListener{
                        override fun onGenerated(palette: Palette?) {
                            val color = if (palette != null) {
                                palette.getDarkMutedColor(defaultColor)
                            } else {
                                defaultColor
                            }
                            tintBackground(color)
                        }

                    })
                }
                return false
            }
        }
    }

    /**
     * The root and the content container are always tinted together, the container with the value
     * ColorUtils.setAlphaComponent derives from the same colour and 0.5f.
     */
    private fun tintBackground(color: Int) {
        // The 0.5f argument keeps the same RGB at about half opacity, so the content area looks
        // lighter than the opaque root behind it.
        val half = ColorUtils.setAlphaComponent(color, 0.5f)
        setBackgroundColor(color)
        contentContainer.setBackgroundColor(half)
    }

    /**
     * A success only rebinds when dspType is 1. The failure path uses !! and so needs
     * setSentenceBean to have run first.
     */
    private fun refreshGdtAd(isSuccess: Boolean) {
        if (isSuccess) {
            if (sentenceBean?.dspType == 1) {
                setSentenceBean(sentenceBean!!)
            }
        } else {
            if (sentenceBean?.dspType == 1) {
                // Asks the bean for another ad; if it still has none, dspType is set to 0, and
                // setSentenceBean then calls getScreenshotAD once more.
                sentenceBean?.getScreenshotAD()
            }
            if (sentenceBean?.dspADBean == null) {
                sentenceBean?.dspType = 0
            }
            setSentenceBean(sentenceBean!!)
        }
    }

    /**
     * Mirrors refreshGdtAd, with the dspType values swapped: a success rebinds only when dspType
     * is 0, and a failure with no ad sets dspType to 1.
     */
    private fun refreshCsjAd(isSuccess: Boolean) {
        if (isSuccess) {
            if (sentenceBean?.dspType == 0) {
                setSentenceBean(sentenceBean!!)
            }
        } else {
            if (sentenceBean?.dspType == 0) {
                sentenceBean?.getScreenshotAD()
            }
            if (sentenceBean?.dspADBean == null) {
                sentenceBean?.dspType = 1
            }
            setSentenceBean(sentenceBean!!)
        }
    }

    /**
     * Only a GDT ad has video to control; while a CSJ ad is shown, gdtBean is null and these calls
     * do nothing.
     */
    fun startVideo() {
        gdtBean?.nativeData?.startVideo()
    }

    fun stopVideo() {
        gdtBean?.nativeData?.stopVideo()
    }

    /**
     * Destroys the express ad but leaves csjBean set and its view in csjContainer.
     */
    fun destroyCsjAd() {
        csjBean?.ttExpressAd?.destroy()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration on attach pairs with unregistration on detach, so ad messages reach this
        // view only while it is on screen.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    fun release() {
    }

    /**
     * Delivered on the main thread, so the rebinding it starts changes views from the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.DSP_REQUEST_SUCCESS_MSG -> {
                // messageBody must be non-null, and missing keys default to "0". A message without
                // position_type is ignored (0 ≠ 3), and one without dsp_type goes to the CSJ path;
                // text that is not a number makes toInt throw.
                val paramsMap = event.messageBody!!
                val positionType = (paramsMap["position_type"] ?: "0").toInt()
                if (positionType != 3) return
                val dspType = (paramsMap["dsp_type"] ?: "0").toInt()
                when (dspType) {
                    // For example, position_type "3" with dsp_type "1" calls refreshGdtAd(true).
                    0 -> refreshCsjAd(true)
                    1 -> refreshGdtAd(true)
                }
            }
            MessageType.DSP_REQUEST_FAILED_MSG -> {
                val paramsMap = event.messageBody!!
                val positionType = (paramsMap["position_type"] ?: "0").toInt()
                if (positionType != 3) return
                val dspType = (paramsMap["dsp_type"] ?: "0").toInt()
                when (dspType) {
                    0 -> refreshCsjAd(false)
                    1 -> refreshGdtAd(false)
                }
            }
            else -> { }
        }
    }

    /**
     * The container is shown and emptied at once, but the ad view is only added when rendering
     * succeeds. Until then, or after a failed render, the frame stays empty.
     */
    fun setCSJBean(bean: CSJBean) {
        gdtBean = null
        csjBean = bean

        csjContainer.visibility = View.VISIBLE
        csjContainer.removeAllViews()

        bean.ttExpressAd?.setExpressInteractionListener(object :
            TTNativeExpressAd.ExpressAdInteractionListener {
            override fun onAdClicked(view: View?, type: Int) {

            }

            override fun onAdShow(view: View?, type: Int) {

            }

            override fun onRenderFail(view: View?, msg: String?, code: Int) {

            }

            override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                // The let checks expressAdView for null, and its body reads it again through
                // csjBean, which a later setGDTBean call would have set to null.
                csjBean?.ttExpressAd?.expressAdView?.let {
                    csjContainer.addView(csjBean!!.ttExpressAd!!.expressAdView)
                }
            }
        })
        bean.ttExpressAd?.render()
    }

    /**
     * Hides and empties the CSJ frame first, so a view left from an earlier CSJ ad cannot show
     * through the GDT layout.
     */
    fun setGDTBean(bean: GDTBean) {
        csjBean = null
        gdtBean = bean

        csjContainer.visibility = View.GONE
        csjContainer.removeAllViews()

        // Images load only while the network is up; otherwise the cover views keep whatever they
        // showed before.
        if (NetworkUtils2.isNetworkConnected(context)) {
            val cornerRadius = SizeUtils.dp2px(1f)
            val options = RequestOptions()
                .transform(
                    CenterCrop(),
                    RoundedCorners(cornerRadius)
                )
            // When the ad has a large image, that load drives the tint, so the icon load gets no
            // listener and two tints do not compete.
            val hasImage = !bean.image.isNullOrEmpty()

            // Without a large image the icon drives the background colour
            GlideApp.with(context)
                .asBitmap()
                .load(bean.icon ?: "")
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar)
                .apply(options)
                .listener(if (hasImage) null else glideListener)
                .into(sourceCover)
        }

        sourceName.text = bean.title ?: ""

        contentText.text = bean.desc ?: ""

        val clickableViews = ArrayList<View>()
        val creativeViews = ArrayList<View>()
        creativeViews.add(sourceCover)
        creativeViews.add(sourceName)
        creativeViews.add(contentText)
        creativeViews.add(dspCover)
        // With no CTA text the click area counts as one more creative view; with CTA text it is
        // bound on its own through bindCTAViews.
        if (bean.nativeData?.ctaText.isNullOrEmpty()) {
            creativeViews.add(clickContainer)
        } else {
            clickableViews.add(clickContainer)
        }
        bean.nativeData?.bindAdToView(context, adContainer, null, creativeViews)
        if (clickableViews.isNotEmpty()) {
            bean.nativeData?.bindCTAViews(clickableViews)
        }

        bean.nativeData?.setNativeAdEventListener(object : NativeADEventListener {
            override fun onADError(error: AdError?) {

            }

            override fun onADExposed() {

            }

            override fun onADStatusChanged() {

            }

            // The only callback with code marks the current GDT bean with shouldChange after a
            // click.
            override fun onADClicked() {
                gdtBean?.shouldChange = true
            }
        })

        // Pattern type 2 is handled as video: the media view is shown, and the cover is made
        // INVISIBLE so it keeps its place in the layout. The video is paused before the media view
        // is bound.
        if (bean.nativeData?.adPatternType == 2) {
            mediaView.visibility = View.VISIBLE
            dspCover.visibility = View.INVISIBLE
            bean.nativeData?.pauseVideo()
            bean.nativeData?.bindMediaView(mediaView, GDTManager.getVideoOption(), MediaListener())
        } else {
            mediaView.visibility = View.INVISIBLE
            dspCover.visibility = View.VISIBLE
            if (NetworkUtils2.isNetworkConnected(context)) {
                GlideApp.with(context)
                    .asBitmap()
                    .load(bean.image ?: "")
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .listener(glideListener)
                    .into(dspCover)
            }
        }

        // After binding, only the first ImageView child of adContainer has its end and bottom
        // margins set to 0; the break stops at that child.
        for (i in 0 until adContainer.childCount) {
            val childView = adContainer.getChildAt(i)
            if (childView is ImageView) {
                val params = childView.layoutParams as FrameLayout.LayoutParams
                params.marginEnd = 0
                params.bottomMargin = 0
                childView.layoutParams = params
                break
            }
        }
    }

    /**
     * Each call asks the bean for its ad again and appends it to the manager list for dspIndex, so
     * calling it twice with the same bean adds the ad twice. dspType 1 casts the ad to CSJBean,
     * and any other value casts it to GDTBean; an ad of the other type makes the cast throw.
     */
    fun setSentenceBean(bean: SentenceBean) {
        sentenceBean = bean
        sentenceBean?.getScreenshotAD()
        if (sentenceBean?.dspADBean != null) {
            if (sentenceBean!!.dspType == 1) {
                // CSJ
                CSJManager.getInstance().getAdList(dspIndex).add(sentenceBean!!.dspADBean as CSJBean)
                setCSJBean(sentenceBean!!.dspADBean as CSJBean)
            } else {
                // GDT
                GDTManager.getInstance().getBeansForPosition(dspIndex).add(sentenceBean!!.dspADBean as GDTBean)
                setGDTBean(sentenceBean!!.dspADBean as GDTBean)
            }
        }
    }

    /**
     * Passed to bindMediaView in setGDTBean; every callback is empty, so video events change
     * nothing in this view.
     */
    internal class MediaListener : NativeADMediaListener {
        override fun onVideoInit() {

        }

        override fun onVideoLoading() {

        }

        override fun onVideoReady() {

        }

        override fun onVideoLoaded(videoDuration: Int) {

        }

        override fun onVideoStart() {

        }

        override fun onVideoPause() {

        }

        override fun onVideoResume() {

        }

        override fun onVideoCompleted() {

        }

        override fun onVideoStop() {

        }

        override fun onVideoError(error: com.qq.e.comm.util.AdError?) {

        }

        override fun onVideoClicked() {

        }
    }
}
