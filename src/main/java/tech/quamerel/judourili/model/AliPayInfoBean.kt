/*
 * Carries the pay_params string of an Alipay payment response, as read by Gson.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class AliPayInfoBean {

    @Expose
    @SerializedName("pay_params")
    var payParams: String? = null
}
