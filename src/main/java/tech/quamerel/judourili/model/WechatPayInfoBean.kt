/*
 * Holds payment parameters, including a sign value, as Gson reads them from the JSON keys named in
 * each @SerializedName. All are strings and stay null when their key is absent. Several Kotlin
 * names differ from their keys, such as packageName for package, so any rename must keep the
 * annotations.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class WechatPayInfoBean {
    @SerializedName(value = "appid")
    @Expose
    var appId: String? = null

    @SerializedName(value = "partnerid")
    @Expose
    var partnerId: String? = null

    @SerializedName(value = "prepayid")
    @Expose
    var prepayId: String? = null

    @SerializedName(value = "package")
    @Expose
    var packageName: String? = null

    @SerializedName(value = "noncestr")
    @Expose
    var nonceString: String? = null

    @SerializedName(value = "timestamp")
    @Expose
    var timestamp: String? = null

    @SerializedName(value = "sign")
    @Expose
    var sign: String? = null
}
