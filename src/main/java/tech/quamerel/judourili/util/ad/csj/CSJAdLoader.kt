/*
 * Builds one fixed ad request from a slot ID and an ad count, then loads either express draw ads
 * or plain feed ads through the ad SDK and wraps each result in a CSJBean. The caller sets a
 * listener and then calls load with a TTAdNative. Results come back through onAdsLoaded or
 * onAdsFailed on that listener. A loading flag, shared by load and both SDK callbacks, blocks a
 * second request until the first one answers.
 */
package tech.quamerel.judourili.util.ad.csj

import com.blankj.utilcode.util.ScreenUtils
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import tech.quamerel.judourili.model.CSJBean

/**
 * expressDraw chooses both the slot shape built in init and which SDK load call is used, and it
 * cannot change after construction.
 */
class CSJAdLoader(posID:String, adCount: Int, private val expressDraw: Boolean = false) {
    private val adSlot: AdSlot
    /**
     * With no listener set, both loaded ads and failures are silently discarded.
     */
    private var listener: CSJAdLoadListener? = null
    /**
     * Set by load and cleared in every SDK callback, so a call made while a request is pending is
     * dropped, not queued.
     */
    private var loading = false

    init {
        adSlot = if (expressDraw) {
            // Express size comes from ScreenUtils.getScreenWidth() and ScreenUtils.getScreenHeight(), in that order.
            AdSlot.Builder()
                .setCodeId(posID)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(
                    ScreenUtils.getScreenWidth().toFloat(),
                    ScreenUtils.getScreenHeight().toFloat()
                )
                .setAdCount(adCount)
                .build()
        }else{
            // Non-express slots pass a zero express size and ask for 640 by 320 images instead.
            AdSlot.Builder()
                .setCodeId(posID)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(
                    0f,
                    0f
                )
                .setImageAcceptedSize(640, 320)
                .setAdCount(adCount)
                .build()
        }
    }

    fun load(ttAdNative: TTAdNative){
        // Returning here means the caller gets no callback for this call, only for the request
        // already in flight.
        if (loading) return
        loading = true
        if (expressDraw) {
            ttAdNative.loadExpressDrawFeedAd(adSlot, object : TTAdNative.NativeExpressAdListener {
                override fun onError(code: Int, message: String?) {
                    loading = false
                    listener?.onAdsFailed()
                }

                override fun onNativeExpressAdLoad(list: MutableList<TTNativeExpressAd>?) {
                    loading = false
                    // A null or empty result is reported the same way as an SDK error, so
                    // onAdsLoaded never receives an empty list.
                    if (list.isNullOrEmpty()){
                        listener?.onAdsFailed()
                        return
                    }
                    val beans = java.util.ArrayList<CSJBean>()
                    list.let {
                        it.forEach {
                            val bean = CSJBean()
                            bean.handleExpressData(it)
                            beans.add(bean)
                        }
                    }
                    listener?.onAdsLoaded(beans)
                }
            })
        }else {
            ttAdNative.loadFeedAd(adSlot, object : TTAdNative.FeedAdListener {
                override fun onError(code: Int, message: String?) {
                    loading = false
                    listener?.onAdsFailed()
                }

                override fun onFeedAdLoad(list: MutableList<TTFeedAd>?) {
                    loading = false
                    if (list.isNullOrEmpty()){
                        listener?.onAdsFailed()
                        return
                    }
                    val beans = java.util.ArrayList<CSJBean>()
                    list.let {
                        it.forEach {
                            val bean = CSJBean()
                            // Plain feed ads go through handleData, while express ads use
                            // handleExpressData.
                            bean.handleData(it)
                            beans.add(bean)
                        }
                    }
                    listener?.onAdsLoaded(beans)
                }

            })
        }
    }

    fun setListener(listener:CSJAdLoadListener){
        this.listener = listener
    }

    /**
     * Each load ends in exactly one of these calls, and a failure carries no details because the
     * SDK code and message are not passed on.
     */
    interface CSJAdLoadListener{
        fun onAdsLoaded(list:List<CSJBean>)

        fun onAdsFailed()
    }
}
