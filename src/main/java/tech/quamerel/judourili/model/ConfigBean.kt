/*
 * Holds app-wide settings parsed by Gson from the server, plus two local fields. Call handleData
 * after parsing. It fills any blank tip strings from string resources and sets the page size to 20
 * when it is missing or zero. It also maps dspTypeString to the numeric dspType used for ad
 * provider selection, and stores a positive hwrbn through SPUtil. Server fields not handled there
 * stay null when the JSON omits them. isCache is not set anywhere in this class.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.blankj.utilcode.util.StringUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.SPUtil

@Keep
class ConfigBean {
    //"jrtt" 表示 穿山甲(CSJ)，其他表示 广点通(GDT)
    @SerializedName("dsp_type")
    @Expose
    var dspTypeString: String? = null

    //数据的处理
    fun handleData(): ConfigBean {
        // A tip that is null or empty is replaced by its resource string. A server-provided tip is
        // kept as it is.
        if (postWarning == null || postWarning!!.isEmpty()) {
            postWarning = StringUtils.getString(R.string.add_status_tips)
        }
        if (forbiddenCommentTips.isNullOrEmpty()) {
            forbiddenCommentTips = StringUtils.getString(R.string.global_forbidden_comment_tips)
        }
        if (forbiddenPublishTips.isNullOrEmpty()) {
            forbiddenPublishTips = StringUtils.getString(R.string.global_forbidden_publish_tips)
        }
        if (forbiddenShareTips.isNullOrEmpty()) {
            forbiddenShareTips = StringUtils.getString(R.string.global_forbidden_share_tips)
        }
        // A null or zero value becomes 20. Negative values are kept as they are.
        if (globalPerPage == null || globalPerPage == 0) {
            globalPerPage = 20
        }
        // Only an exact, case-sensitive "jrtt" gives 1 (CSJ). A null or any other value gives 0
        // (GDT).
        dspType = if (dspTypeString == "jrtt") 1 else 0
        // Only a positive value is stored. A null, zero or negative value leaves the saved review
        // version untouched.
        if (hwrbn != null && hwrbn!! > 0) {
            SPUtil.getInstance().setReviewVersionCode(hwrbn!!)
        }
        return this
    }

    /////////////////////////// ***以下是服务端返回的字段*** ///////////////////////////////

    @SerializedName("enable_issue_ad")
    @Expose
    var enableIssueAd: Boolean? = null

    @SerializedName("templates")
    @Expose
    var templates: Map<String, String>? = null

    //是否允许获取本机号码校验功能
    @SerializedName("enable_dypns")
    @Expose
    var enableDypns: Boolean? = null

    //兑换入口是否开启
    @SerializedName("enable_redeem_entry")
    @Expose
    var enableRedeemEntry: Boolean? = null

    //社区规范
    @SerializedName("community_rule")
    @Expose
    var communityRule: String? = null

    //每页多少条
    @SerializedName("global_per_page")
    @Expose
    var globalPerPage: Int? = null

    //新版本信息
    @SerializedName("new_formal_version")
    @Expose
    var newFormalVersion: VersionBean? = null

    //提示语
    @SerializedName("post_warning")
    @Expose
    var postWarning: String? = null

    //全局发贴功能禁用
    @SerializedName("forbidden_publish")
    @Expose
    var forbiddenPublish: Boolean? = null

    //禁止发贴提示语
    @SerializedName("forbidden_publish_tips")
    @Expose
    var forbiddenPublishTips: String? = null

    //全局评论功能禁用
    @SerializedName("forbidden_comment")
    @Expose
    var forbiddenComment: Boolean? = null

    //禁止评论提示语
    @SerializedName("forbidden_comment_tips")
    @Expose
    var forbiddenCommentTips: String? = null

    //全局分享功能禁用
    @SerializedName("forbidden_share")
    @Expose
    var forbiddenShare: Boolean? = null

    //禁止分享提示语
    @SerializedName("forbidden_share_tips")
    @Expose
    var forbiddenShareTips: String? = null

    //审核版本号
    @SerializedName("hwrbn")
    @Expose
    var hwrbn: Int? = null

    ///////////////////////////// 以下是本地字段 /////////////////////////////

    //0:广点通;1:穿山甲
    var dspType: Int = 0

    //是否缓存过
    var isCache = false

}
