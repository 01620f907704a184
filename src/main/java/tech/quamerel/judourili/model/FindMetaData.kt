/*
 * Gson model for a card's content payload: text, images, pinyin, background colors and attendees.
 * Its only logic, handleData, reformats subtitle in place and is called from FindBean.handleData.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class FindMetaData {

    @Expose
    @SerializedName("title")
    var title: String? = null

    @Expose
    @SerializedName("sub_title")
    var subtitle: String? = null

    @Expose
    @SerializedName("cover_url")
    var coverUrl: String? = null

    @Expose
    @SerializedName("background_url")
    var backgroundUrl: String? = null

    @Expose
    @SerializedName("content")
    var content: String? = null

    @Expose
    @SerializedName("summary")
    var summary: String? = null

    @Expose
    @SerializedName("author")
    var author: String? = null

    @Expose
    @SerializedName("pinyin")
    var pinyin: List<String>? = null

    @Expose
    @SerializedName("reference")
    var reference: String? = null

    @Expose
    @SerializedName("background_colors")
    var backgroundColors: List<String>? = null

    @Expose
    @SerializedName("reference_cover_url")
    var referenceCoverUrl: String? = null

    @Expose
    @SerializedName("attendees_count")
    var attendeesCount: Int? = null

    @Expose
    @SerializedName("attended_users")
    var attendedUsers: List<UserBean>? = null

    @Expose
    @SerializedName("is_blur")
    var isBlur: Boolean? = null

    @Expose
    @SerializedName("is_sponsored")
    var isSponsored: Boolean? = null

    /**
     * Puts a newline between every pair of characters, so "abc" becomes "a\nb\nc"; a null or empty
     * subtitle is left unchanged. It is not idempotent: a second call also splits around the
     * inserted newlines, turning "a\nb" into "a\n\n\nb".
     */
    fun handleData(): FindMetaData {
        subtitle?.let {
            if (it.isNotEmpty()) {
                // new starts empty so that the first character is added without a leading newline.
                var new = ""
                for (i in it.indices) {
                    new = if (new == "") {
                        it[i].toString()
                    } else {
                        "$new\n${it[i].toString()}"
                    }
                }
                subtitle = new
            }
        }
        return this
    }
}
