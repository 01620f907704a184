/*
 * Maps one member comment from the JSON keys content, nickname and avatar_url to nullable fields,
 * each marked for Gson with Expose.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class MemberCommentBean {
    @Expose
    @SerializedName("content")
    var content: String? = null

    @Expose
    @SerializedName("nickname")
    var nickname: String? = null

    @Expose
    @SerializedName("avatar_url")
    var avatarUrl: String? = null
}
