/*
 * Gson-mapped push payload holding a message id and a scheme URL, each null when its key is
 * missing.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class PushMessageBean {
    @Expose
    @SerializedName("message_id")
    var messageId: Long? = null

    @Expose
    @SerializedName("scheme_url")
    var schemeUrl: String? = null
}
