/*
 * Holds one ad slot parsed by Gson from server JSON and turns its raw strings into numeric codes;
 * handleData must run first, since getDetailAD and getShareAD read the contentType and dspType it
 * sets. Those two methods then ask the CSJ or GDT manager for a third-party ad, passing the
 * current dspADBean when it has the matching type, and store the result in dspADBean, skipping the
 * fetch for non-DSP ads and whenever isBindPhone is true.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

@Keep
class ADBean {

    @SerializedName("weight")
    @Expose
    var weight: Int? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("position_code")
    @Expose
    var positionCode: Int? = null

    @SerializedName("scheme_url")
    @Expose
    var schemeUrl: String? = null

    /**
     * Holds the "cover" key; handleData copies it into cover when "cover_url" is absent or empty.
     */
    @SerializedName("cover")
    @Expose
    private var old_cover: String? = null

    @SerializedName("cover_url")
    @Expose
    var cover: String? = null

    @SerializedName("shape_type")
    @Expose
    var shapeType: String? = null

    @SerializedName("content")
    @Expose
    var content: String? = null

    @SerializedName("content_type")
    @Expose
    var contentTypeString: String? = null

    @SerializedName("dsp_type")
    @Expose
    var dspTypeString: String? = null

    @SerializedName("start_time")
    @Expose
    var startTime: Long? = null

    @SerializedName("end_time")
    @Expose
    var endTime: Long? = null

    @SerializedName("unit_id")
    @Expose
    var unitId: String? = null

    @SerializedName("countdown")
    @Expose
    var countdown: Int? = null

    var viewCount = 0

    var clickCount = 0

    var downloadCount = 0

    var contentType = 0

    var dspType = 0

    var type = AD_TYPE_AD

    var dspADBean: DSPBean? = null

    companion object {

        const val AD_TYPE_AD = "advertisement"

        const val AD_TYPE_FONT = "font"

        const val AD_POSITION_CODE_SPLASH = 10000

        const val AD_POSITION_CODE_DETAIL_BOTTOM = 10002

        const val AD_POSITION_CODE_HOME_SLIDE = 10003

        const val AD_POSITION_CODE_FIND_BANNER = 10005

        const val AD_POSITION_CODE_SHARE_BOTTOM = 10006

        // 1-机构广告，2-DSP广告
        const val AD_CONTENT_TYPE_NORMAL = 0

        const val AD_CONTENT_TYPE_OFFICIAL = 1

        const val AD_CONTENT_TYPE_DSP = 2

        // 0-GDT，1-CSJ
        const val AD_DSP_TYPE_GDT = 0

        const val AD_DSP_TYPE_CSJ = 1

    }

    /**
     * Mutates this object in place and returns it for chaining; calling it again recomputes the
     * same codes.
     */
    fun handleData(): ADBean {
        if (cover.isNullOrEmpty()) {
            if (!old_cover.isNullOrEmpty()) {
                cover = old_cover
            }
        }
        // Any value other than "normal" or "official", including null, counts as DSP, so a missing
        // content_type still leads to third-party fetching.
        contentType = when (contentTypeString) {
            "normal" -> AD_CONTENT_TYPE_NORMAL
            "official" -> AD_CONTENT_TYPE_OFFICIAL
            else -> AD_CONTENT_TYPE_DSP
        }
        // Only "jrtt" selects CSJ; every other value, null included, falls back to GDT.
        dspType = if (dspTypeString == "jrtt") AD_DSP_TYPE_CSJ else AD_DSP_TYPE_GDT
        return this
    }

    fun getDetailAD() {
        if (contentType != AD_CONTENT_TYPE_DSP) return
        if (UserSessionUtil.isBindPhone()) return
        if (dspType == AD_DSP_TYPE_CSJ) {
            // The as? cast passes null when the stored bean belongs to the other network.
            dspADBean = CSJManager.getInstance().fetchAd(1, dspADBean as? CSJBean)
        } else {
            dspADBean = GDTManager.getInstance().fetchBean(1, dspADBean as? GDTBean)
        }
    }

    /**
     * Same as getDetailAD but requests with code 2 instead of 1.
     */
    fun getShareAD() {
        if (contentType != AD_CONTENT_TYPE_DSP) return
        if (UserSessionUtil.isBindPhone()) return
        if (dspType == AD_DSP_TYPE_CSJ) {
            dspADBean = CSJManager.getInstance().fetchAd(2, dspADBean as? CSJBean)
        } else {
            dspADBean = GDTManager.getInstance().fetchBean(2, dspADBean as? GDTBean)
        }
    }
}
