/*
 * Gson model for a notification payload with content, scheme URL, thread id and nested user.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class NotifiableBean {

    @SerializedName("content")
    @Expose
    var content: String? = null

    @SerializedName("scheme_url")
    @Expose
    var schemeUrl: String? = null

    @SerializedName("thread_id")
    @Expose
    var threadId: String? = null

    @SerializedName("user")
    @Expose
    var user: UserBean? = null

    /**
     * Runs the user's handleData only when a user is present, then returns this instance for
     * chaining.
     */
    fun handleData(): NotifiableBean {
        user?.handleData()
        return this
    }

}
