/*
 * Base holder for third-party ad content: text, icon and image strings, plus where the ad is
 * shown, which defaults to the feed position.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

/**
 * 三方平台广告的父级数据实体类
 */
@Keep
open class DSPBean {

    companion object {
        const val DSP_NATIVE_POSITION_FEED = 0x00
        const val DSP_NATIVE_POSITION_DETAIL = 0x01
        const val DSP_NATIVE_POSITION_SHARE = 0x02
        const val DSP_NATIVE_POSITION_SCREENSHOT = 0x03
    }

    var timeStamps: Long = 0
    var title = ""
    var desc = ""
    var icon = ""
    var image = ""
    var positionType = DSP_NATIVE_POSITION_FEED
    var shouldChange = false
    /**
     * Null leaves the closed state unset, separate from true or false.
     */
    var closed: Boolean? = null
}
