/*
 * Shows a native ad from one of two ad SDKs, CSJ or GDT, inside a comment list item and passes
 * ad-request results to a listener. Callers choose the source by calling setCSJBean or setGDTBean.
 * Each setter clears the other bean, fills the shared icon, title, description and cover views,
 * and registers those views with its SDK so that a click sets the bean's shouldChange flag. While
 * the view is attached to a window, it listens on the default EventBus for request success and
 * failure messages and forwards them to adListener for each SDK. applyDarkStyle recolors the same
 * shared views.
 */
package tech.quamerel.judourili.ui.ad

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.qq.e.ads.nativ.MediaView
import com.qq.e.ads.nativ.NativeADEventListener
import com.qq.e.ads.nativ.NativeADMediaListener
import com.qq.e.ads.nativ.widget.NativeAdContainer
import com.qq.e.comm.util.AdError
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.util.NetworkUtils2

class CommentDSPItemView(context: Context, attrs: AttributeSet) : NativeAdContainer(context, attrs, 0) {

    /**
     * Called only from the close icon; the view does not hide or remove itself when it is closed.
     */
    var clickListener: DspCloseListener? = null

    /**
     * onEvent calls this with true when a request succeeds and false when it fails, once for each
     * matching message.
     */
    var adListener: DspVisibilityListener? = null

    /**
     * After either setter runs, at most one of gdtBean and csjBean is non-null, because each
     * setter nulls the other. The SDK click listeners read these fields, not the bean they were
     * registered with.
     */
    private var gdtBean: GDTBean? = null

    private var csjBean: CSJBean? = null

    private var darkMode = false

    private val adContainer: NativeAdContainer
    private val clickContent: ConstraintLayout
    private val iconView: ImageView
    private val closeView: ImageView
    private val titleView: TextView
    private val labelView: TextView
    private val descView: TextView
    private val coverView: ImageView
    private val mediaView: MediaView
    private val csjLogoView: ImageView
    private val lineView: View

    init {
        val inflatedView = View.inflate(context, R.layout.layout_comment_dsp_content, this)
        adContainer = inflatedView.findViewById(R.id.view_comment_dsp_ad_container)
        clickContent = inflatedView.findViewById(R.id.cl_comment_click_content)
        iconView = inflatedView.findViewById(R.id.iv_comment_dsp_ad_icon)
        closeView = inflatedView.findViewById(R.id.iv_comment_dsp_ad_close)
        titleView = inflatedView.findViewById(R.id.tv_comment_dsp_ad_title)
        labelView = inflatedView.findViewById(R.id.tv_comment_dsp_ad_label)
        descView = inflatedView.findViewById(R.id.tv_comment_dsp_ad_desc)
        coverView = inflatedView.findViewById(R.id.iv_comment_dsp_ad_cover)
        mediaView = inflatedView.findViewById(R.id.view_comment_dsp_ad_media)
        csjLogoView = inflatedView.findViewById(R.id.iv_comment_dsp_csj_logo)
        lineView = inflatedView.findViewById(R.id.view_comment_dsp_line)

        // The close icon is not passed to either SDK as a click view, so tapping it reaches only
        // clickListener.
        closeView.onClick { notifyClickListener() }
    }

    private fun notifyClickListener() {
        clickListener?.onClose()
    }

    /**
     * Sets fixed colors and dims the icon and cover to 0.8 alpha. Nothing here restores the light
     * style, so a reused view stays dark.
     */
    fun applyDarkStyle() {
        darkMode = true
        adContainer.setBackgroundColor(Color.parseColor("#222222"))
        lineView.setBackgroundColor(Color.parseColor("#33FFFFFF"))
        titleView.setTextColor(Color.parseColor("#EEEEEE"))
        descView.setTextColor(Color.parseColor("#EEEEEE"))
        labelView.setTextColor(Color.parseColor("#7A7A7A"))
        iconView.alpha = 0.8f
        coverView.alpha = 0.8f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering here and unregistering in onDetachedFromWindow keeps the calls paired.
        // EventBus rejects a second register of the same subscriber, and without the unregister it
        // would keep a reference to a detached view.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread. A missing position_type or dsp_type defaults to "0". For example,
     * position_type "0" with dsp_type "1" calls onCsjVisibilityChanged(true), while dsp_type "2"
     * matches no branch and is ignored. Both values are parsed with toInt, so they must hold
     * integer text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.DSP_REQUEST_SUCCESS_MSG -> {
                // messageBody is asserted non-null for both message types handled here.
                val values = event.messageBody!!
                val positionType = values["position_type"] ?: "0"
                // Only ads for position type 0 are handled here
                if (positionType.toInt() != 0) {
                    return
                }
                val dspType = (values["dsp_type"] ?: "0")
                when (dspType.toInt()) {
                    0 -> {
                        adListener?.onGdtVisibilityChanged(true)
                    }
                    1 -> {
                        adListener?.onCsjVisibilityChanged(true)
                    }
                }
            }
            // Mirrors the success branch with the same position filter and dsp_type mapping, but
            // passes false.
            MessageType.DSP_REQUEST_FAILED_MSG -> {
                val values = event.messageBody!!
                val positionType = values["position_type"] ?: "0"
                if (positionType.toInt() != 0) {
                    return
                }
                val dspType = (values["dsp_type"] ?: "0")
                when (dspType.toInt()) {
                    0 -> {
                        adListener?.onGdtVisibilityChanged(false)
                    }
                    1 -> {
                        adListener?.onCsjVisibilityChanged(false)
                    }
                }
            }
            else -> {
            }
        }
    }

    fun setCSJBean(csjBean: CSJBean) {
        this.gdtBean = null
        this.csjBean = csjBean

        csjLogoView.visibility = View.VISIBLE
        // ttFeedAd must be non-null, because registerViewForInteraction below asserts it.
        csjLogoView.setImageBitmap(csjBean.ttFeedAd?.adLogo)
        // The CSJ path always shows the static cover. The media view is set INVISIBLE rather than
        // GONE, so it still takes up its space in the layout.
        mediaView.visibility = View.INVISIBLE
        coverView.visibility = View.VISIBLE

        // When offline, no Glide load starts, so the icon and cover keep whatever they showed
        // before this call.
        if (NetworkUtils2.isNetworkAvailable(context)) {
            // Icon options are center crop followed by 15dp rounded corners; setGDTBean uses the
            // same options.
            Glide.with(iconView).load(csjBean.icon?: "")
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar)
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(15f))))
                .into(iconView)

            Glide.with(coverView).load(csjBean.image?: "")
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_placeholder)
                .into(coverView)
        }

        titleView.text = csjBean.title?: ""
        descView.text = csjBean.desc?: ""

        // The same list is passed as both the click views and the creative views. Both listener
        // callbacks set the same flag, so a click on any listed view marks the bean whichever
        // callback fires.
        val clickViews: MutableList<View> = ArrayList<View>().apply {
            add(adContainer)
            add(iconView)
            add(titleView)
            add(descView)
            add(coverView)
        }

        csjBean.ttFeedAd!!.registerViewForInteraction(
            adContainer,
            clickViews,
            clickViews,
            object : TTNativeAd.AdInteractionListener {
                override fun onAdClicked(view: View?, ad: TTNativeAd?) {
                    // Reads the view's current bean. If the view was rebound to a GDT ad in the
                    // meantime, csjBean is null and nothing is flagged.
                    this@CommentDSPItemView.csjBean?.shouldChange = true
                }

                override fun onAdCreativeClick(view: View?, ad: TTNativeAd?) {
                    this@CommentDSPItemView.csjBean?.shouldChange = true
                }

                override fun onAdShow(ad: TTNativeAd?) {}
            })
    }

    fun setGDTBean(gdtBean: GDTBean) {
        this.csjBean = null
        this.gdtBean = gdtBean

        // Uses GONE here, while the CSJ path shows the logo, so the logo takes no space for GDT
        // ads.
        csjLogoView.visibility = View.GONE

        if (NetworkUtils2.isNetworkAvailable(context)) {
            Glide.with(iconView).load(gdtBean.icon?: "")
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar)
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(15f))))
                .into(iconView)
        }

        titleView.text = gdtBean.title?: ""
        descView.text = gdtBean.desc?: ""

        // clickViews is filled only when the ad has call-to-action text.
        val clickViews = ArrayList<View>()
        val assetsViews = ArrayList<View>().apply {
            add(iconView)
            add(titleView)
            add(descView)
            add(coverView)
        }
        // With no CTA text, clickContent is bound as an ordinary asset view. With CTA text, it is
        // bound as the CTA view instead. For example, an empty ctaText gives five asset views and
        // no CTA views.
        if (gdtBean.nativeData?.ctaText.isNullOrEmpty()) {
            assetsViews.add(clickContent)
        } else {
            clickViews.add(clickContent)
        }

        // Assets are bound first. bindCTAViews runs only when clickContent went into clickViews,
        // so it is never given an empty list.
        gdtBean.nativeData?.bindAdToView(context, adContainer, null, assetsViews)
        if (clickViews.isNotEmpty()) {
            gdtBean.nativeData?.bindCTAViews(clickViews)
        }
        // A new listener replaces any earlier one on the same nativeData. Only clicks are acted
        // on.
        gdtBean.nativeData?.setNativeAdEventListener(object : NativeADEventListener {
            override fun onADExposed() {}

            override fun onADClicked() {
                // Like the CSJ listener, this flags the view's current gdtBean, which is null if
                // the view has since been rebound to a CSJ ad.
                this@CommentDSPItemView.gdtBean?.shouldChange = true
            }

            override fun onADError(error: AdError?) {}

            override fun onADStatusChanged() {}
        })

        val nativeData = gdtBean.nativeData
        // Pattern type 2 is a video ad
        if (nativeData?.adPatternType == 2) {
            mediaView.visibility = View.VISIBLE
            coverView.visibility = View.INVISIBLE
            // A fresh MediaListener is created for each bind, and it ignores every video callback.
            nativeData?.bindMediaView(mediaView, GDTManager.getVideoOption(), MediaListener())
        } else {
            mediaView.visibility = View.INVISIBLE
            coverView.visibility = View.VISIBLE
            if (NetworkUtils2.isNetworkAvailable(context)) {
                // The GDT cover loads without the icon's transform, just as the CSJ cover does.
                Glide.with(coverView).load(gdtBean.image?: "")
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(coverView)
            }
        }

        // Give the first ImageView child of the container a 20dp end margin
        for (i in 0 until adContainer.childCount) {
            val child = adContainer.getChildAt(i)
            if (child is ImageView) {
                // The cast requires the child to have FrameLayout layout params. The break stops
                // after the first ImageView, so any later ones keep their margins.
                val layoutParams = child.layoutParams as FrameLayout.LayoutParams
                layoutParams.marginEnd = SizeUtils.dp2px(20f)
                child.layoutParams = layoutParams
                break
            }
        }
    }

    /**
     * Supplies the listener that bindMediaView requires, while taking no action on any video
     * event.
     */
    class MediaListener : NativeADMediaListener {
        override fun onVideoInit() {}

        override fun onVideoLoading() {}

        override fun onVideoReady() {}

        override fun onVideoLoaded(videoDuration: Int) {}

        override fun onVideoStart() {}

        override fun onVideoPause() {}

        override fun onVideoResume() {}

        override fun onVideoCompleted() {}

        override fun onVideoStop() {}

        override fun onVideoClicked() {}

        override fun onVideoError(error: AdError?) {}
    }
}
