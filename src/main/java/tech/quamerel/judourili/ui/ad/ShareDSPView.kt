/*
 * Shows one DSP ad on the share screen, either a CSJ feed ad or a GDT unified native ad, in shared
 * title, description and cover views. setCSJBean and setGDTBean each clear the other provider's
 * bean first, so at most one bean is held. While the view is attached, onEvent takes DSP request
 * results from the default EventBus and passes those for position 0 to adListener as
 * provider-specific visibility changes. Ad clicks set shouldChange on the current bean and call
 * clickListener.onClick. The close button marks the bean closed, hides the view and calls
 * onHidden.
 */
package tech.quamerel.judourili.ui.ad

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.qq.e.ads.nativ.MediaView
import com.qq.e.ads.nativ.NativeADEventListener
import com.qq.e.ads.nativ.NativeADMediaListener
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.ads.nativ.widget.NativeAdContainer
import com.qq.e.comm.util.AdError
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.util.onClick
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.ui.base.ADContainerLayout
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.ad.gdt.GDTManager

/**
 * 分享中的 DSP 广告视图
 */
class ShareDSPView : ADContainerLayout {
    private lateinit var adContainer: NativeAdContainer
    private lateinit var clickContent: ConstraintLayout
    private lateinit var closeButton: ImageView
    private lateinit var titleView: TextView
    private lateinit var descView: TextView
    private lateinit var coverView: ImageView
    private lateinit var mediaView: MediaView
    private lateinit var csjLogo: ImageView
    /**
     * Called by both providers' click handlers and by close(); when null those events go nowhere.
     */
    var clickListener: ClickListener? = null
    /**
     * Receives the request results that onEvent filters; when null they are dropped.
     */
    var adListener: DspVisibilityListener? = null

    /**
     * The click handlers check these fields, so a click callback from a CSJ or GDT ad does nothing
     * once the view has switched to the other provider.
     */
    private var gdtBean: GDTBean? = null
    private var csjBean: CSJBean? = null

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    /**
     * Inflating straight into this view sets every lateinit field before any setter or close() can
     * run.
     */
    init {
        val adContent = LayoutInflater.from(context).inflate(R.layout.layout_share_dsp_view, this@ShareDSPView)
        adContainer = adContent.findViewById(R.id.view_share_dsp_ad_container)
        clickContent = adContent.findViewById(R.id.cl_share_click_content)
        closeButton = adContent.findViewById(R.id.iv_share_dsp_ad_close)
        titleView = adContent.findViewById(R.id.tv_share_dsp_ad_title)
        descView = adContent.findViewById(R.id.tv_share_dsp_ad_desc)
        coverView = adContent.findViewById(R.id.iv_share_dsp_ad_cover)
        mediaView = adContent.findViewById(R.id.view_share_dsp_ad_media)
        csjLogo = adContent.findViewById(R.id.iv_share_dsp_csj_logo)
        closeButton.onClick {
            close()
        }
    }

    /**
     * Flagging both beans needs no check of which provider is shown, because the unused one is
     * null.
     */
    private fun close() {
        csjBean?.closed = true
        gdtBean?.closed = true
        this@ShareDSPView.visibility = GONE
        clickListener?.onHidden()
    }

    /**
     * Events arrive only while the view is attached, and the unregister on detach stops the
     * default EventBus from keeping a reference to it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, where adListener's callbacks can touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(messageEvent: MessageEvent) {
        when (messageEvent.type) {
            MessageType.DSP_REQUEST_SUCCESS_MSG -> {
                // messageBody!! throws if such an event has no body; a missing key defaults to
                // "0", and a non-numeric value makes toInt() throw.
                val messageBody = messageEvent.messageBody!!
                val positionType = messageBody["position_type"] ?: "0"
                // Only position type 0 concerns this view; for example, position_type "2" returns
                // here without notifying.
                if (positionType.toInt() != 0) {
                    return
                }
                val dspType = messageBody["dsp_type"] ?: "0"
                // dsp_type 0 means GDT and 1 means CSJ; any other value is ignored.
                when (dspType.toInt()) {
                    0 -> {
                        adListener?.onGdtVisibilityChanged(true)
                    }
                    1 -> {
                        adListener?.onCsjVisibilityChanged(true)
                    }
                }
            }
            // Same filtering as the success branch, but it reports false.
            MessageType.DSP_REQUEST_FAILED_MSG -> {
                val messageBody = messageEvent.messageBody!!
                val positionType = messageBody["position_type"] ?: "0"
                if (positionType.toInt() != 0) {
                    return
                }
                val dspType = messageBody["dsp_type"] ?: "0"
                when (dspType.toInt()) {
                    0 -> {
                        adListener?.onGdtVisibilityChanged(false)
                    }
                    1 -> {
                        adListener?.onCsjVisibilityChanged(false)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * The cover image is used instead of mediaView and the CSJ logo comes from ttFeedAd. The cover
     * loads only when the device is online; otherwise it keeps whatever drawable it already shows.
     */
    fun setCSJBean(csjBean: CSJBean) {
        this.gdtBean = null
        this.csjBean = csjBean
        this.csjLogo.visibility = VISIBLE
        mediaView.visibility = INVISIBLE
        coverView.visibility = VISIBLE
        this.csjLogo.setImageBitmap(this.csjBean?.ttFeedAd?.adLogo)
        titleView.text = csjBean.title ?: ""
        descView.text = csjBean.desc ?: ""
        if (NetworkUtils2.isConnected(context)) {
            Glide.with(context)
                    .load(csjBean.image ?: "")
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(coverView)
        }

        val clickViews = ArrayList<View>()
        clickViews.add(adContainer)
        clickViews.add(titleView)
        clickViews.add(coverView)

        // The same list is passed as both click and creative views, so a tap on the container,
        // title or cover can reach either callback below. ttFeedAd!! throws if the bean has no
        // feed ad.
        csjBean.ttFeedAd!!.registerViewForInteraction(adContainer, clickViews, clickViews, object : TTNativeAd.AdInteractionListener{
            override fun onAdClicked(p0: View?, p1: TTNativeAd?) {
                if (this@ShareDSPView.csjBean != null) {
                    this@ShareDSPView.csjBean?.shouldChange = true
                    clickListener?.onClick()
                }
            }

            override fun onAdShow(p0: TTNativeAd?) {
            }

            // Handled the same way as onAdClicked, so either kind of click marks the bean and
            // notifies the listener.
            override fun onAdCreativeClick(p0: View?, p1: TTNativeAd?) {
                if (this@ShareDSPView.csjBean != null) {
                    this@ShareDSPView.csjBean?.shouldChange = true
                    clickListener?.onClick()
                }
            }
        })
    }

    fun setGDTBean(gdtBean: GDTBean) {
        this.csjBean = null
        this.gdtBean = gdtBean
        this.csjLogo.visibility = GONE
        titleView.text = gdtBean.title ?: ""
        descView.text = gdtBean.desc ?: ""
        val clickViews = ArrayList<View>()
        val clickableViews = ArrayList<View>()
        clickableViews.add(titleView)
        clickableViews.add(descView)
        clickableViews.add(coverView)
        // clickContent becomes a plain clickable area when the ad has no call-to-action text and
        // is bound as the CTA view otherwise. For example, an empty ctaText leaves clickViews
        // empty, so bindCTAViews is skipped.
        if (gdtBean.nativeData?.ctaText.isNullOrEmpty()) {
            clickableViews.add(clickContent)
        } else {
            clickViews.add(clickContent)
        }

        gdtBean.nativeData?.bindAdToView(context, adContainer, null, clickableViews)
        if (clickViews.isNotEmpty()) {
            gdtBean.nativeData?.bindCTAViews(clickViews)
        }
        gdtBean.nativeData?.setNativeAdEventListener(object : NativeADEventListener{
            override fun onADExposed() {
            }

            override fun onADStatusChanged() {
            }

            override fun onADClicked() {
                if (this@ShareDSPView.gdtBean != null) {
                    this@ShareDSPView.gdtBean?.shouldChange = true
                    clickListener?.onClick()
                }
            }

            override fun onADError(error: AdError?) {
            }

        })

        // 视频广告
        if (gdtBean.nativeData?.adPatternType == 2) {
            // Video ads play in mediaView using GDTManager's video option, and INVISIBLE keeps the
            // cover's layout space.
            mediaView.visibility = VISIBLE
            coverView.visibility = INVISIBLE
            gdtBean.nativeData?.bindMediaView(mediaView, GDTManager.getVideoOption(), MediaListener())
        } else {
            mediaView.visibility = INVISIBLE
            coverView.visibility = VISIBLE
            if (NetworkUtils2.isConnected(context)) {
                Glide.with(context)
                        .load(gdtBean.image ?: "")
                        .placeholder(R.drawable.img_placeholder)
                        .error(R.drawable.img_placeholder)
                        .into(coverView)
            }
        }
    }

    interface ClickListener {
        fun onClick()
        fun onHidden()
    }

    /**
     * Every callback is empty; the class only fills bindMediaView's listener argument.
     */
    class MediaListener: NativeADMediaListener {
        override fun onVideoInit() {
        }

        override fun onVideoClicked() {
        }

        override fun onVideoLoading() {
        }

        override fun onVideoError(error: AdError?) {
        }

        override fun onVideoResume() {
        }

        override fun onVideoLoaded(videoDuration: Int) {
        }

        override fun onVideoPause() {
        }

        override fun onVideoStop() {
        }

        override fun onVideoCompleted() {
        }

        override fun onVideoReady() {
        }

        override fun onVideoStart() {
        }
    }
}
