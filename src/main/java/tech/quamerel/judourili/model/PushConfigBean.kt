/*
 * Gson-mapped push settings holding a device alias and a tag list, each null when its key is
 * absent.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class PushConfigBean {
    @Expose
    @SerializedName("device_alias")
    var deviceAlias: String? = null

    @Expose
    @SerializedName("tags")
    var tags: List<String>? = null
}
