/*
 * Holds one contributor entry parsed by Gson from content and user, plus a local firstItem flag;
 * handleData prepares the nested user and returns the same object for chaining.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 贡献的用户实体类
 */
@Keep
class ContributorBean {

    var firstItem: Boolean = false

    @Expose
    @SerializedName("content")
    var content: String? = null

    @Expose
    @SerializedName("user")
    var user: UserBean? = null

    fun handleData() : ContributorBean {
        user?.handleData()
        return this
    }
}
