/*
 * Gson model mapping JSON key "order_no" to the nullable orderNumber string.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class OrderBean {

    @SerializedName("order_no")
    @Expose
    var orderNumber: String? = null

}
