/*
 * Gson fills the five counts from the keys named in @SerializedName; a key missing from the reply
 * leaves its field null. @Expose matters only to a Gson instance built to exclude fields that lack
 * it.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import tech.quamerel.judourili.global.GlobalData

/**
 * Unread notification counts per message category.
 */
@Keep
class UnreadBean {

    @Expose
    @SerializedName("inform")
    var inform: Int? = null

    @Expose
    @SerializedName("follow")
    var follow: Int? = null

    @Expose
    @SerializedName("favourite")
    var favourite: Int? = null

    @Expose
    @SerializedName("comment")
    var comment: Int? = null

    @Expose
    @SerializedName("collection")
    var collection: Int? = null

    /**
     * Stores the counts in GlobalData, in the category order of the message screen (inform,
     * follow, favourite, comment, collection); a missing count becomes 0.
     */
    fun handleData() {
        // Every count is written on each call, so nonzero counts from an earlier reply never
        // survive.
        GlobalData.instance.let { gd ->
            gd.unreadInformCount = inform ?: 0
            gd.unreadFollowCount = follow ?: 0
            gd.unreadFavouriteCount = favourite ?: 0
            gd.unreadCommentCount = comment ?: 0
            gd.unreadCollectionCount = collection ?: 0
        }
    }
}
