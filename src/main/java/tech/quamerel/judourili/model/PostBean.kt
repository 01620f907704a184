/*
 * Holds one post read from JSON through Gson's @Expose and @SerializedName mapping, normalizes it
 * in place, and carries it between Android components as a Parcelable. After parsing, handleData
 * picks the cover value, decrypts content when flagged, and turns the clamped counts into display
 * strings. favouriteStateChanged keeps favouriteCount and its string in step when the favourite
 * state toggles. The two HashMap builders turn a favourite or collect outcome into a map of
 * strings.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.HashMap
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.NumberFormatter

@Keep
class PostBean : Parcelable {
    @Expose
    @SerializedName("id")
    var id: Long? = null

    @Expose
    @SerializedName("title")
    var title: String? = null

    @Expose
    @SerializedName("content")
    var content: String? = null

    @Expose
    @SerializedName("summary")
    var summary: String? = null

    /**
     * Fallback source for cover, read from the "cover" key; handleData copies it over only when
     * cover_url gave null or empty.
     */
    @Expose
    @SerializedName("cover")
    private var old_cover: String? = null

    @Expose
    @SerializedName("cover_url")
    var cover: String? = null

    @Expose
    @SerializedName("author")
    var author: String? = null

    @Expose
    @SerializedName("favourite_count")
    var favouriteCount: Int? = null

    @Expose
    @SerializedName("comment_count")
    var commentCount: Int? = null

    /**
     * Has no Gson annotations, and writeToParcel does not write it, so a parceled copy comes back
     * false.
     */
    var firstItem = false

    @Expose
    @SerializedName("share_url")
    var shareUrl: String? = null

    @Expose
    @SerializedName("is_favourite")
    var isFavourite: Boolean? = null

    @Expose
    @SerializedName("is_collected")
    var isCollected: Boolean? = null

    @Expose
    @SerializedName("signature")
    var signature: String? = null

    @Expose
    @SerializedName("i_s_e")
    var isEncrypt: Boolean? = null

    /**
     * Display text for commentCount, empty until refreshCommentCount runs; favouriteCountString is
     * filled the same way by refreshFavouriteCount.
     */
    var commentCountString: String = ""

    var favouriteCountString: String = ""

    private fun decryptContent() {
        // Only an explicit true decrypts; null or false leaves content as received.
        if (isEncrypt != true) return
        content = AppUtils.decrypt(content, signature)
    }

    /**
     * Returns this so it can be chained right after parsing.
     */
    fun handleData(): PostBean {
        if (cover.isNullOrEmpty()) {
            if (!old_cover.isNullOrEmpty()) {
                cover = old_cover
            }
        }
        decryptContent()
        refreshCommentCount()
        refreshFavouriteCount()
        return this
    }

    /**
     * Sets isFavourite and moves favouriteCount by one, treating null as 0, then refreshes the
     * string; for example, false with a count of 0 gives -1, which the refresh clamps back to 0.
     */
    fun favouriteStateChanged(isFavourite: Boolean) {
        if (isFavourite) {
            this.isFavourite = true
            this.favouriteCount = (this.favouriteCount ?: 0) + 1
        } else {
            this.isFavourite = false
            this.favouriteCount = (this.favouriteCount ?: 0) - 1
        }
        refreshFavouriteCount()
    }

    fun refreshCommentCount() {
        // Null and negative counts both end as 0 before formatting.
        if (commentCount == null) {
            commentCount = 0
        } else if (commentCount!! <= 0) {
            commentCount = 0
        }
        commentCountString = NumberFormatter.formatCount(commentCount)
    }

    /**
     * Clamps a null or negative count to 0, then raises 0 to 1 when isFavourite is true, so a
     * favourited post never shows zero; for example, -3 with isFavourite true ends at 1.
     */
    private fun refreshFavouriteCount() {
        if (favouriteCount == null) {
            favouriteCount = 0
        } else if (favouriteCount!! <= 0) {
            favouriteCount = 0
        }
        if (isFavourite == true) {
            if (favouriteCount == 0) favouriteCount = 1
        }
        favouriteCountString = NumberFormatter.formatCount(favouriteCount)
    }

    fun getFavouriteHandleMsg(isSuccess: Boolean): HashMap<String, String> {
        val params = HashMap<String, String>()
        // A null id becomes the text "null" through Kotlin's nullable toString.
        params["id"] = this.id.toString()
        // Reads the current isFavourite, so the map reports whatever state was set last.
        val favouriteType = if (isFavourite == true) {
            "favourite"
        } else {
            "not_favourite"
        }
        params["type"] = favouriteType
        val success = if (isSuccess) {
            "true"
        } else {
            "false"
        }
        params["success"] = success
        return params
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes thirteen values in a fixed order that createFromParcel reads back in the same order;
     * a null id or count is written as 0, and the two booleans as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id ?: 0)
        parcel?.writeString(title)
        parcel?.writeString(content)
        parcel?.writeString(summary)
        parcel?.writeString(cover)
        parcel?.writeString(author)
        parcel?.writeString(shareUrl)
        parcel?.writeInt(favouriteCount ?: 0)
        parcel?.writeInt(commentCount ?: 0)
        parcel?.writeInt(if (isFavourite == true) 1 else 0)
        parcel?.writeInt(if (isCollected == true) 1 else 0)
        parcel?.writeString(commentCountString)
        parcel?.writeString(favouriteCountString)
    }

    companion object CREATOR : Parcelable.Creator<PostBean> {
        /**
         * With a null parcel, the nullable fields stay null and both booleans become false; an id
         * written from null comes back as 0, not null.
         */
        override fun createFromParcel(parcel: Parcel?): PostBean {
            val postBean = PostBean()
            postBean.id = parcel?.readLong()
            postBean.title = parcel?.readString()
            postBean.content = parcel?.readString()
            postBean.summary = parcel?.readString()
            postBean.cover = parcel?.readString()
            postBean.author = parcel?.readString()
            postBean.shareUrl = parcel?.readString()
            postBean.favouriteCount = parcel?.readInt()
            postBean.commentCount = parcel?.readInt()
            postBean.isFavourite = parcel?.readInt() == 1
            postBean.isCollected = parcel?.readInt() == 1
            postBean.commentCountString = parcel?.readString() ?: ""
            postBean.favouriteCountString = parcel?.readString() ?: ""
            return postBean
        }

        override fun newArray(size: Int): Array<PostBean?> {
            return arrayOfNulls(size)
        }

        /**
         * Needs no instance and builds the same kind of success map, with the type fixed to
         * "collect" and the caller's collect flag written as text.
         */
        fun getCollectHandleMsg(
            id: String,
            isSuccess: Boolean,
            isCollect: Boolean,
        ): HashMap<String, String> {
            val params = HashMap<String, String>()
            params["id"] = id
            params["type"] = "collect"
            val isCollected = if (isCollect) {
                "true"
            } else {
                "false"
            }
            params["is_collected"] = isCollected
            val success = if (isSuccess) {
                "true"
            } else {
                "false"
            }
            params["success"] = success
            return params
        }
    }
}
