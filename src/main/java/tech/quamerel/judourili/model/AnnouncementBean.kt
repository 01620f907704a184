/*
 * Holds an announcement parsed by Gson. handleData copies the older cover key into cover when
 * cover_url is null or empty, then returns the same instance.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class AnnouncementBean {

    @Expose
    @SerializedName("content")
    var content: String? = null

    @Expose
    @SerializedName("cover_url")
    var cover: String? = null

    /**
     * Only handleData reads this field, as a fallback value for cover.
     */
    @Expose
    @SerializedName("cover")
    private var old_cover: String? = null

    @Expose
    @SerializedName("button_name")
    var buttonName: String? = null

    @Expose
    @SerializedName("scheme_url")
    var schemeUrl: String? = null

    fun handleData(): AnnouncementBean {
        if (cover.isNullOrEmpty()) {
            if (!old_cover.isNullOrEmpty()) {
                cover = old_cover
            }
        }

        return this
    }
}
