/*
 * Holds one purchasable product as mapped from JSON by Gson, with every field nullable, so keys
 * that are absent stay null. Both prices arrive as strings, so any arithmetic or comparison on
 * them needs a parse first.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class ProductBean {
    @Expose
    @SerializedName("id")
    var id: Long? = null

    @Expose
    @SerializedName("identifier")
    var identifier: String? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("description")
    var description: String? = null

    @Expose
    @SerializedName("cost_price")
    var costPrice: String? = null

    @Expose
    @SerializedName("discount_price")
    var discountPrice: String? = null

    @Expose
    @SerializedName("discount_tips")
    var discountTips: String? = null

    @Expose
    @SerializedName("promotion")
    var promotion: String? = null

    /**
     * Nullable, so a missing key stays distinct from an explicit false.
     */
    @Expose
    @SerializedName("is_auto_renew")
    var isAutoRenew: Boolean? = null
}
