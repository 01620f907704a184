/*
 * Gson model for payment data: alipay as a plain string, wxpay as a nested WechatPayInfoBean.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class PayInfoBean {

    @SerializedName("alipay")
    @Expose
    var alipay: String? = null

    @SerializedName("wxpay")
    @Expose
    var wxpay: WechatPayInfoBean? = null

}
