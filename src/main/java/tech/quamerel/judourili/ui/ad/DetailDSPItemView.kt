/*
 * Shows one native ad on a detail screen, taken from one of two ad SDKs, with an icon, a joined
 * title and description, and either a cover image or a video. setCSJBean and setGDTBean each clear
 * the other bean, pick which logo and media views are visible, load images with Glide only when
 * the network is connected, and register views with the SDK so that SDK clicks reach
 * clickListener.onAdClick. While the view is attached to a window it listens on EventBus and turns
 * DSP request success and failure messages into visibility callbacks on adListener.
 */
package tech.quamerel.judourili.ui.ad

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.qq.e.ads.nativ.MediaView
import com.qq.e.ads.nativ.NativeADEventListener
import com.qq.e.ads.nativ.NativeADMediaListener
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.ads.nativ.widget.NativeAdContainer
import com.qq.e.comm.util.AdError
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.DSPBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.ui.base.ADContainerLayout
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.ad.gdt.GDTManager

class DetailDSPItemView: ADContainerLayout {

    /**
     * Receives onAdClick for ad clicks and onAdClose for the close button; while null, both are
     * dropped.
     */
    var clickListener: DetailDSPItemBinder.AdListener? = null

    /**
     * Told, from EventBus messages, whether a GDT or CSJ request succeeded (true) or failed
     * (false).
     */
    var adListener: DspVisibilityListener? = null

    /**
     * After either setter runs, only one of these two fields is non-null; the SDK click handlers
     * check their own field, so clicks from an ad bound earlier are ignored once the other SDK's
     * ad is set.
     */
    private var gdtBean: GDTBean? = null
    private var csjBean: CSJBean? = null

    private lateinit var adContainer: NativeAdContainer
    private lateinit var clickContent: ConstraintLayout
    private lateinit var adIcon: ImageView
    private lateinit var closeButton: ImageView
    private lateinit var titleView: TextView
    private lateinit var coverImage: ImageView
    private lateinit var mediaView: MediaView

    /**
     * Visible only for CSJ ads, where it shows the SDK's own ad logo bitmap.
     */
    private lateinit var csjLogo: ImageView

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        // Inflates with this view as the parent, so the layout's children are attached directly
        // and looked up below.
        val contentView = View.inflate(context, R.layout.layout_detail_dsp_content, this)
        adContainer = contentView.findViewById(R.id.view_detail_dsp_ad_container)
        clickContent = contentView.findViewById(R.id.cl_detail_click_content)
        adIcon = contentView.findViewById(R.id.iv_detail_dsp_ad_icon)
        closeButton = contentView.findViewById(R.id.iv_detail_dsp_ad_close)
        titleView = contentView.findViewById(R.id.tv_detail_dsp_ad_title)
        coverImage = contentView.findViewById(R.id.iv_detail_dsp_ad_cover)
        mediaView = contentView.findViewById(R.id.view_detail_dsp_ad_media)
        csjLogo = contentView.findViewById(R.id.iv_detail_dsp_csj_logo)

        ViewClickHelper.setOnClick(closeButton) {
            notifyCloseClicked()
        }

    }

    private fun notifyCloseClicked() {
        clickListener?.onAdClose()
    }

    /**
     * Register and unregister are paired on attach and detach, so events arrive only while the
     * view is in a window and the bus does not keep a detached view.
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
     * Delivered on the main thread because the callbacks it triggers can change views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.DSP_REQUEST_SUCCESS_MSG -> {
                // messageBody must be non-null for this type or this throws; missing keys default
                // to "0", and a non-numeric value throws in toInt. For example,
                // {"position_type":"0","dsp_type":"1"} calls onCsjVisibilityChanged(true); any
                // other position_type, or a dsp_type other than 0 or 1, does nothing.
                val map = event.messageBody!!
                val positionType = map["position_type"]?: "0"
                when (positionType.toInt()) {
                    0 -> {
                        val dspType = map["dsp_type"]?: "0"
                        when (dspType.toInt()) {
                            0 -> {
                                adListener?.onGdtVisibilityChanged(true)
                            }

                            1 -> {
                                adListener?.onCsjVisibilityChanged(true)
                            }

                        }
                    }
                }
            }
            // Same key handling as the success case, but reports false.
            MessageType.DSP_REQUEST_FAILED_MSG -> {
                val map = event.messageBody!!
                val positionType = map["position_type"]?: "0"
                when (positionType.toInt()) {
                    0 -> {
                        val dspType = map["dsp_type"]?: "0"
                        when (dspType.toInt()) {
                            0 -> {
                                adListener?.onGdtVisibilityChanged(false)
                            }

                            1 -> {
                                adListener?.onCsjVisibilityChanged(false)
                            }

                        }
                    }
                }
            }
            else -> {}
        }
    }

    fun setCSJBean(csjBean: CSJBean) {
        gdtBean = null
        this.csjBean = csjBean
        csjLogo.visibility = View.VISIBLE
        // The CSJ path always shows the static cover; INVISIBLE rather than GONE keeps the media
        // view's space in the layout.
        mediaView.visibility = View.INVISIBLE
        coverImage.visibility = View.VISIBLE
        csjLogo.setImageBitmap(this.csjBean?.ttFeedAd?.adLogo)
        // When offline, no image requests are made, so the icon and cover keep whatever they
        // showed before.
        if (NetworkUtils2.isConnected(context)) {
            val corners = SizeUtils.dp2px(2f.toFloat())
            val options = RequestOptions().transform(CenterCrop(), RoundedCorners(corners))
            val thumb = Glide.with(context)
                .load(R.drawable.ic_default_avatar).apply(options)
            Glide.with(context)
                .load(csjBean.icon?: "")
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar).apply(options)
                .thumbnail(thumb)
                .into(adIcon)
            Glide.with(context)
                .load(csjBean.image?: "")
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_placeholder)
                .into(coverImage)
        }

        // Joins title and description with a full stop; missing parts become empty, e.g. title "A"
        // and desc null gives "A。".
        val s = String.format("%s。%s", csjBean.title?:"", csjBean.desc?: "")
        titleView.text = s

        // The same list is passed as both the normal click views and the creative click views.
        val clickableViews = listOf<View>(adContainer, adIcon, titleView, coverImage)
        // ttFeedAd must be set on the bean, or the !! throws before any views are registered.
        csjBean.ttFeedAd!!.registerViewForInteraction(adContainer, clickableViews, clickableViews, object: TTNativeAd.AdInteractionListener{
            override fun onAdClicked(
                view: View?,
                ad: TTNativeAd?
            ) {
                // shouldChange is set on the bean before the listener is told, so onAdClick sees
                // the updated bean.
                if (this@DetailDSPItemView.csjBean != null) {
                    this@DetailDSPItemView.csjBean?.shouldChange = true
                    this@DetailDSPItemView.clickListener?.onAdClick()
                }
            }

            override fun onAdCreativeClick(
                view: View?,
                ad: TTNativeAd?
            ) {
                if (this@DetailDSPItemView.csjBean != null) {
                    this@DetailDSPItemView.csjBean?.shouldChange = true
                    this@DetailDSPItemView.clickListener?.onAdClick()
                }
            }

            override fun onAdShow(ad: TTNativeAd?) {
            }
        })
    }

    /**
     * Unlike setCSJBean, the media and cover visibility is set later, after the ad's pattern type
     * is checked.
     */
    fun setGDTBean(gdtBean: GDTBean) {
        csjBean = null
        this.gdtBean = gdtBean
        csjLogo.visibility = View.GONE
        if (NetworkUtils2.isConnected(context)) {
            val corners = SizeUtils.dp2px(2f.toFloat())
            val options = RequestOptions().transform(CenterCrop(), RoundedCorners(corners))
            val thumb = Glide.with(context)
                .load(R.drawable.ic_default_avatar).apply(options)
            Glide.with(context)
                .load(gdtBean.icon?: "")
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar).apply(options)
                .thumbnail(thumb)
                .into(adIcon)
        }

        val s = String.format("%s。%s", gdtBean.title?:"", gdtBean.desc?: "")
        titleView.text = s

        //判断是否文字点击
        val clickViews: MutableList<View> = ArrayList()
        // bindViews are ordinary ad click areas, while clickViews are bound separately as
        // call-to-action views.
        val bindViews: MutableList<View> = ArrayList()
        bindViews.add(adIcon)
        bindViews.add(titleView)
        bindViews.add(coverImage)
        val ctaText = this.gdtBean?.nativeData?.ctaText
        // With no CTA text, the content area counts as an ordinary click area; with CTA text, it
        // becomes the CTA view.
        if (ctaText.isNullOrEmpty()) {
            bindViews.add(clickContent)
        } else {
            clickViews.add(clickContent)
        }

        //绑定广告
        this.gdtBean?.nativeData?.bindAdToView(context, adContainer,null, bindViews)
        // bindCTAViews is called only when there is a CTA view to bind.
        if (clickViews.isNotEmpty()) {
            this.gdtBean?.nativeData?.bindCTAViews(clickViews)
        }
        this.gdtBean?.nativeData?.setNativeAdEventListener(object : NativeADEventListener{
            override fun onADExposed() {

            }

            override fun onADClicked() {
                if (this@DetailDSPItemView.gdtBean != null) {
                    this@DetailDSPItemView.gdtBean!!.shouldChange = true
                    this@DetailDSPItemView.clickListener?.onAdClick()
                }
            }

            override fun onADError(p0: AdError?) {
            }

            override fun onADStatusChanged() {
            }

        })

        // When adPatternType is 2, the ad plays in mediaView with GDTManager's video options and
        // the cover is hidden; any other value shows the static image instead.
        if (this.gdtBean?.nativeData?.adPatternType == 2) {
            mediaView.visibility = View.VISIBLE
            coverImage.visibility = View.INVISIBLE

            // The media listener passed here ignores every playback callback.
            this.gdtBean?.nativeData?.bindMediaView(mediaView,GDTManager.getVideoOption(), VideoAdMediaListener())
        } else {
            mediaView.visibility = View.INVISIBLE
            coverImage.visibility = View.VISIBLE
            if (NetworkUtils2.isConnected(context)) {
                Glide.with(context)
                    .load(gdtBean.image?: "")
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(coverImage)
            }
        }

        //最后一次处理链接图标位置
        val childCount = adContainer.childCount
        // Runs after bindAdToView so that views the SDK added to the container are included; only
        // the first ImageView child is moved, 20dp from the end and 62dp from the bottom. The cast
        // assumes FrameLayout layout params and throws for any other type.
        for (idx in 0..<childCount) {
            val childAt = adContainer.getChildAt(idx)
            if (childAt is ImageView) {
                val lp = childAt.layoutParams as FrameLayout.LayoutParams
                lp.marginEnd = SizeUtils.dp2px(20f)
                lp.bottomMargin = SizeUtils.dp2px(62f)
                childAt.layoutParams = lp
                break
            }
        }
    }

    /**
     * Every playback callback is a no-op; it only satisfies bindMediaView's listener parameter.
     */
    class VideoAdMediaListener : NativeADMediaListener {
        override fun onVideoInit() {}

        override fun onVideoLoading() {}

        override fun onVideoReady() {}

        override fun onVideoLoaded(videoDuration: Int) {}

        override fun onVideoStart() {}

        override fun onVideoPause() {}

        override fun onVideoResume() {}

        override fun onVideoCompleted() {}

        override fun onVideoClicked() {}

        override fun onVideoError(p0: AdError?) {}

        override fun onVideoStop() {}

    }

}
