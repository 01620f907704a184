/*
 * Shows one native feed ad in a shared inflated layout, filled either from a CSJBean through the
 * TTNativeAd SDK or from a GDTBean through the com.qq.e native SDK. The init block inflates the
 * layout and caches its views. setCSJBean and setGDTBean each clear the other bean, load the icon
 * and cover with Glide only while the network is connected, set the texts, and register clickable
 * views with their SDK; the SDK click callbacks set the bean's shouldChange flag. While attached
 * to a window the view listens on EventBus, and onEvent turns request success or failure messages
 * for position type 0 into visibility callbacks on adListener.
 */
package tech.quamerel.judourili.ui.ad

import android.content.Context
import android.graphics.Bitmap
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
import com.qq.e.ads.nativ.widget.NativeAdContainer
import com.qq.e.comm.util.AdError
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.ad.gdt.GDTManager
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * The only constructor takes an AttributeSet, so this view is built from XML, and it passes a
 * default style of 0.
 */
class FeedDSPItemView(context: Context, attrs: AttributeSet) : NativeAdContainer(context, attrs, 0) {

    /**
     * This is the inner container from the layout, not this view itself, and both SDKs bind the ad
     * to it.
     */
    private lateinit var adContainer : NativeAdContainer
    /**
     * Depending on the GDT ad's ctaText, this view is bound either as a plain click view or as a
     * CTA view.
     */
    private lateinit var clickContent: ConstraintLayout
    private lateinit var iconView : ImageView
    private lateinit var closeView : ImageView
    private lateinit var titleView : TextView
    private lateinit var descView : TextView
    private lateinit var coverView : ImageView
    private lateinit var mediaView : MediaView
    /**
     * This holds the CSJ ad's logo bitmap; it is set to GONE for GDT ads.
     */
    private lateinit var csjLogoView : ImageView

    /**
     * After either setter runs, at most one of these two beans is non-null, because each setter
     * nulls the other.
     */
    private var gdtBean : GDTBean? = null
    private var csjBean : CSJBean? = null

    var clickListener : DspCloseListener? = null
    var adListener: DspVisibilityListener? = null

    init {
        // The layout is inflated with this view as its root, so the findViewById lookups below
        // find its children.
        val view = View.inflate(context, R.layout.layout_feed_dsp_content, this)
        adContainer = view.findViewById(R.id.view_feed_dsp_ad_container)
        clickContent = view.findViewById(R.id.cl_feed_click_content)
        iconView = view.findViewById(R.id.iv_feed_dsp_ad_icon)
        closeView = view.findViewById(R.id.iv_feed_dsp_ad_close)
        titleView = view.findViewById(R.id.tv_feed_dsp_ad_title)
        descView = view.findViewById(R.id.tv_feed_dsp_ad_desc)
        coverView = view.findViewById(R.id.iv_feed_dsp_ad_cover)
        mediaView = view.findViewById(R.id.view_feed_dsp_ad_media)
        csjLogoView = view.findViewById(R.id.iv_feed_dsp_csj_logo)
        ViewClickHelper.setOnClick(closeView) {
            notifyClickListener()
        }
    }

    private fun notifyClickListener() {
        clickListener?.onClose()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This is paired with unregister in onDetachedFromWindow, so events arrive only while the
        // view is attached.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Events are delivered on the main thread, so listeners may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when(event.type) {
            MessageType.DSP_REQUEST_SUCCESS_MSG -> {
                // A message without a body throws here. Missing keys default to "0", and a
                // non-numeric value makes toInt throw.
                val messageBody = event.messageBody!!
                val positionType = messageBody["position_type"] ?: "0"
                // Only position type 0 is handled. For example, position_type "1" returns without
                // calling any listener.
                if (positionType.toInt() != 0) return
                // A dsp_type of 0 reports GDT visibility and 1 reports CSJ visibility. Any other
                // value is ignored.
                when((messageBody["dsp_type"] ?: "0").toInt()) {
                    0 -> { adListener?.onGdtVisibilityChanged(true) }
                    1 -> { adListener?.onCsjVisibilityChanged(true) }
                }
            }
            MessageType.DSP_REQUEST_FAILED_MSG -> {
                // This mirrors the success branch but reports false, and it applies the same
                // position filter.
                val messageBody = event.messageBody!!
                val positionType = messageBody["position_type"] ?: "0"
                if (positionType.toInt() != 0) return
                when((messageBody["dsp_type"] ?: "0").toInt()) {
                    0 -> { adListener?.onGdtVisibilityChanged(false) }
                    1 -> { adListener?.onCsjVisibilityChanged(false) }
                }
            }
            else -> {}
        }
    }

    fun setCSJBean(csjBean: CSJBean) {
        this.gdtBean = null
        this.csjBean = csjBean

        csjLogoView.visibility = View.VISIBLE
        // CSJ ads always use the static cover. INVISIBLE keeps the media view's layout space,
        // whereas GONE would drop it.
        mediaView.visibility = View.INVISIBLE
        coverView.visibility = View.VISIBLE
        // A null adLogo clears the logo image rather than keeping the previous one.
        val bitmap: Bitmap? = csjBean.ttFeedAd?.adLogo
        csjLogoView.setImageBitmap(bitmap)

        // While offline the Glide loads are skipped, so iconView and coverView are left untouched.
        if (NetworkUtils2.isConnected(context)) {
            // A 2 dp corner radius is converted to pixels and applied after the center crop.
            val corner = SizeUtils.dp2px(2f)
            val options = RequestOptions().transform(CenterCrop(), RoundedCorners(corner))
            // This thumbnail shows the default avatar with the same transform while the real icon
            // loads.
            val thumbnailRequest = Glide.with(context)
                .load(R.drawable.ic_default_avatar)
                .apply(options)
            Glide.with(context)
                .load(this.csjBean?.icon ?: "")
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar)
                .apply(options)
                .thumbnail(thumbnailRequest)
                .into(iconView)

            Glide.with(context)
                .load(this.csjBean?.image ?: "")
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_placeholder)
                .into(coverView)
        }

        titleView.text = this.csjBean?.title ?: ""
        descView.text = this.csjBean?.desc ?: ""
        // The same list is passed as both the click views and the creative views.
        val clickList = listOf(adContainer, iconView, titleView, descView, coverView)
        // ttFeedAd is asserted non-null here, although the logo read above tolerates null.
        csjBean.ttFeedAd!!.registerViewForInteraction(adContainer, clickList, clickList, object : TTNativeAd.AdInteractionListener{
            override fun onAdClicked(view: View?, ad: TTNativeAd?) {
                // Both click kinds mark the bean with shouldChange.
                this@FeedDSPItemView.csjBean?.shouldChange = true
            }

            override fun onAdCreativeClick(view: View?, ad: TTNativeAd?) {
                this@FeedDSPItemView.csjBean?.shouldChange = true
            }

            override fun onAdShow(ad: TTNativeAd?) {
            }
        })
    }

    fun setGDTBean(gdtBean: GDTBean) {
        this.csjBean = null
        this.gdtBean = gdtBean

        // GONE removes the CSJ logo from the layout entirely.
        csjLogoView.visibility = View.GONE

        if (NetworkUtils2.isConnected(context)) {
            val corner = SizeUtils.dp2px(2f)
            val options = RequestOptions().transform(CenterCrop(), RoundedCorners(corner))
            val thumbnailRequest = Glide.with(context)
                .load(R.drawable.ic_default_avatar)
                .apply(options)
            Glide.with(context)
                .load(this.gdtBean?.icon ?: "")
                .placeholder(R.drawable.img_head_placeholder)
                .error(R.drawable.ic_default_avatar)
                .apply(options)
                .thumbnail(thumbnailRequest)
                .into(iconView)
        }

        titleView.text = this.gdtBean?.title ?: ""
        descView.text = this.gdtBean?.desc ?: ""

        // clickList collects CTA views, while noCtaClickList collects ordinary click views.
        val clickList = mutableListOf<View>()
        val noCtaClickList = mutableListOf<View>().apply {
            add(iconView)
            add(titleView)
            add(descView)
            add(coverView)
        }
        // With empty or null ctaText, clickContent joins the ordinary clicks. With text such as
        // "Install", clickContent becomes the only CTA view.
        if (this.gdtBean?.nativeData?.ctaText.isNullOrEmpty()) {
            noCtaClickList.add(clickContent)
        } else {
            clickList.add(clickContent)
        }
        // The ad is bound to the inner container with null layout params.
        this.gdtBean?.nativeData?.bindAdToView(
            context, adContainer, null, noCtaClickList
        )
        // bindCTAViews runs only when clickContent was routed to the CTA list.
        if (clickList.isNotEmpty()) {
            this.gdtBean?.nativeData?.bindCTAViews(clickList)
        }
        this.gdtBean?.nativeData?.setNativeAdEventListener(object : NativeADEventListener {
            override fun onADExposed() {}

            override fun onADClicked() {
                // Only clicks mark the bean; the exposure, error and status callbacks do nothing.
                this@FeedDSPItemView.gdtBean?.shouldChange = true
            }

            override fun onADError(p0: AdError?) {}

            override fun onADStatusChanged() {}
        })
        // Pattern type 2 shows mediaView bound with GDTManager's video options. Every other type
        // hides mediaView and loads the static cover.
        if (this.gdtBean?.nativeData?.adPatternType == 2) {
            mediaView.visibility = View.VISIBLE
            coverView.visibility = View.INVISIBLE
            this.gdtBean?.nativeData?.bindMediaView(mediaView, GDTManager.getVideoOption() , MediaListener())
        } else{
            mediaView.visibility = View.INVISIBLE
            coverView.visibility = View.VISIBLE
            // The cover is loaded only while connected, so an offline call keeps the earlier
            // cover.
            if (NetworkUtils2.isConnected(context)) {
                Glide.with(context)
                    .load(this.gdtBean?.image ?: "")
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(coverView)
            }
        }

        // Offset the first ImageView child of the ad container from the bottom-end corner
        run breaking@{
            (0 until adContainer.childCount).forEach {
                // This runs after binding, so it sees the container's current children.
                val child = adContainer.getChildAt(it)
                if (child is ImageView) {
                    // The cast assumes FrameLayout params; any other params type would throw
                    // ClassCastException.
                    val params = (child.layoutParams as FrameLayout.LayoutParams)
                    params.marginEnd = SizeUtils.dp2px(20f)
                    params.bottomMargin = SizeUtils.dp2px(20f)
                    // Reassigning layoutParams is what applies the new margins.
                    child.layoutParams = params
                    // This exits the labelled run block, so only the first ImageView found is
                    // changed.
                    return@breaking
                }
            }
        }
    }

    /**
     * Every callback here is empty; the class exists only to satisfy bindMediaView's listener
     * parameter.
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

        override fun onVideoError(p0: AdError?) {}

        override fun onVideoStop() {}

        override fun onVideoClicked() {}
    }

}
