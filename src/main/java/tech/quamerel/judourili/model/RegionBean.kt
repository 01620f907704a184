/*
 * Carries a region's name, code and number as strings, filled by Gson from the matching JSON keys.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class RegionBean {
    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("code")
    @Expose
    var code: String? = null

    @SerializedName("number")
    @Expose
    var number: String? = null
}
