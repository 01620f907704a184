/*
 * Wraps NativeUnifiedAD for one ad id. loadAds requests adCount ads, and the SDK's callbacks come
 * back to this object, which turns them into GDTBean lists for listener or into onLoadFailed.
 */
package tech.quamerel.judourili.util.ad.gdt

import com.qq.e.ads.nativ.NativeADUnifiedListener
import com.qq.e.ads.nativ.NativeUnifiedAD
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.comm.util.AdError
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.model.GDTBean

class NativeAdLoader(private val adId: String, private val adCount: Int) : NativeADUnifiedListener {
    /**
     * Set by loadAds and cleared by either callback, so a loadAds call made before the SDK answers
     * does nothing.
     */
    private var loading = false
    interface LoadListener {
        fun onBeansLoaded(beans: List<GDTBean>)
        fun onLoadFailed()
    }

    var listener: LoadListener? = null
    private val nativeAd: NativeUnifiedAD =
        NativeUnifiedAD(BaseApplication.context, adId, this)

    fun loadAds() {
        if (loading) return
        loading = true
        nativeAd.loadData(adCount)
    }

    override fun onADLoaded(ads: List<NativeUnifiedADData>?) {
        loading = false
        // A null or empty result counts as a failure, the same as onNoAD.
        if (ads == null || ads.isEmpty()) {
            listener?.onLoadFailed()
        } else {
            // All beans in one batch share this load time.
            val timeStamps = System.currentTimeMillis()
            val list = ArrayList<GDTBean>()
            for (ad in ads) {
                val bean = GDTBean()
                bean.handleData(ad)
                bean.timeStamps = timeStamps
                list.add(bean)
            }
            listener?.onBeansLoaded(list)
        }
    }

    override fun onNoAD(error: AdError?) {
        loading = false
        listener?.onLoadFailed()
    }
}
