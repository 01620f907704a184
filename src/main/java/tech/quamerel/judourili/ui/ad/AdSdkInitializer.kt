/*
 * Builds the GroMore mediation ad configuration and starts GMMediationAdSdk with it at most once
 * while the companion flag stays set. initialize calls buildAdConfig, which fills in the app name,
 * the device id from UserSessionUtil, the Pangle options and a PrivacyConfig, then passes the
 * result to the SDK.
 */
package tech.quamerel.judourili.ui.ad

import android.content.Context
import com.blankj.utilcode.util.StringUtils
import com.bytedance.msdk.api.v2.GMAdConfig
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMPangleOption
import com.bytedance.msdk.api.v2.GMPrivacyConfig
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.UserSessionUtil

class AdSdkInitializer {

    companion object {

        /**
         * Set only after GMMediationAdSdk.initialize returns; if that call throws, the flag stays
         * false and the next initialize call tries again.
         */
        private var initialized = false

        private fun buildAdConfig(context: Context): GMAdConfig {
            val builder: GMAdConfig.Builder = GMAdConfig.Builder()
            builder.setAppId("YOUR_GROMORE_APP_ID")
            builder.setAppName(StringUtils.getString(R.string.app_name))
            builder.setDebug(false)
            // PrivacyConfig.getAndroidId returns this same id, so both report one device id.
            builder.setPublisherDid(UserSessionUtil.getDeviceId())
            builder.setOpenAdnTest(false)

            val manager = PrivacyConfig()
            builder.setPrivacyConfig(manager)
            val pangleConfig = GMPangleOption.Builder()
                .setIsPaid(false) // 非付费应用
                .setTitleBarTheme(1) // 广告落地页标题栏的主题
                .setAllowShowNotify(true) // 设置允许弹出通知
                .setAllowShowPageWhenScreenLock(true) // 设置允许在锁屏时展示页面
                .setDirectDownloadNetworkType(
                    4,
                    3
                ) // 设置直接下载的网络的类型
                .setIsUseTextureView(true) // 使用 TextureView 播放视频
                .setNeedClearTaskReset().setKeywords("")
                .build()
            builder.setPangleOption(pangleConfig)
            return builder.build()
        }

        fun initialize(context: Context) {
            // 只初始化一次
            if (!initialized) {
                GMMediationAdSdk.initialize(context, buildAdConfig(context))
                initialized = true
            }
        }
    }

    /**
     * Tells the SDK it may not read the installed app list, phone state or location, and supplies
     * the UserSessionUtil device id as the Android ID.
     */
    private class PrivacyConfig : GMPrivacyConfig() {

        override fun appList(): Boolean {
            return false
        }

        override fun isCanUsePhoneState(): Boolean {
            return false
        }

        override fun getAndroidId(): String {
            return UserSessionUtil.getDeviceId()
        }

        override fun isCanUseLocation(): Boolean {
            return false
        }
    }
}
