/*
 * Holds a profile as Gson reads it: large avatar, screen name, city, province and gender, each a
 * string left null when the JSON lacks that key.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class WeiboBean {
    @SerializedName(value = "avatar_large")
    @Expose
    var avatarLarge: String? = null

    @SerializedName(value = "screen_name")
    @Expose
    var screenName: String? = null

    @SerializedName(value = "city")
    @Expose
    var city: String? = null

    @SerializedName(value = "province")
    @Expose
    var province: String? = null

    @SerializedName(value = "gender")
    @Expose
    var gender: String? = null
}
