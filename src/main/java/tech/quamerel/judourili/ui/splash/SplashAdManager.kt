/*
 * Loads one splash ad. loadAd() creates the ad for the held activity with the listener attached,
 * describes the slot and starts the load, reporting through the load callback. destroy() releases
 * the ad and clears the activity and callback references.
 */
package tech.quamerel.judourili.ui.splash

import android.app.Activity

import com.blankj.utilcode.util.ScreenUtils
import com.bytedance.msdk.adapter.gdt.GdtNetworkRequestInfo
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAd
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdListener
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotSplash

import tech.quamerel.judourili.global.GlobalData

class SplashAdManager(
    activity: Activity,
    loadAd: GMSplashAdLoadCallback,
    listener: GMSplashAdListener?
) {

    /**
     * These are nullable so that destroy() can drop them.
     */
    private var activity: Activity? = activity
    private var loadAd: GMSplashAdLoadCallback? = loadAd
    private var listener: GMSplashAdListener? = listener

    var ad: GMSplashAd? = null
        private set

    fun loadAd() {
        ad = GMSplashAd(activity, "YOUR_SPLASH_AD_UNIT_ID").apply {
            setAdSplashListener(listener)
        }

        // The image is the full app width by 81% of the stored screen height, so a width of 1080
        // and a height of 2000 give 1080 x 1620. The load times out after 4000 ms.
        val adSlot = GMAdSlotSplash.Builder()
            .setImageAdSize(ScreenUtils.getAppScreenWidth(), (GlobalData.instance.screenHeight * 0.81).toInt())
            .setSplashPreLoad(true)
            .setTimeOut(4 * 1000)
            .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build())
            .setSplashButtonType(2)
            .setDownloadType(1).build()

        // Network request details for GDT, passed with the slot to the load.
        var localInfo = GdtNetworkRequestInfo("YOUR_GDT_APP_ID", "YOUR_GDT_CODE_ID")

        ad?.loadAd(adSlot, localInfo, loadAd)
    }

    fun destroy() {
        ad?.destroy()
        activity = null
        loadAd = null
        listener = null
    }
}
