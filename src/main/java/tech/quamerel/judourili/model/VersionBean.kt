/*
 * Holds a version-check reply as Gson reads it: the latest version code, a title, a body and a
 * force-update flag, each left null when its JSON key is absent.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class VersionBean {
    @SerializedName(value = "latest_code")
    @Expose
    var latestCode: Int? = null

    @SerializedName(value = "title")
    @Expose
    var title: String? = null

    @SerializedName(value = "body")
    @Expose
    var body: String? = null

    @SerializedName(value = "is_force_update")
    @Expose
    var isForceUpdate: Boolean? = null
}
