/*
 * Holds one buzzword entry that Gson fills from JSON and that Android passes between components as
 * a Parcelable. After deserialization, handleData runs the post-processing. First it decrypts
 * content when flagged, then it clamps both counts to non-negative and builds their display
 * strings with NumberFormatter. favouriteStateChanged updates the favourite flag and count locally
 * and rebuilds the display string. The two HandleMsg methods describe an action's outcome as
 * string maps. The parcel format writes and reads fields in one fixed order, so writeToParcel and
 * createFromParcel must change together.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.NumberFormatter

@Keep
class BuzzwordBean : Parcelable{

    /**
     * The companion doubles as the Parcelable CREATOR and must read values in exactly the order
     * writeToParcel writes them. signature and isEncrypt are not carried, so a recreated bean has
     * them null.
     */
    companion object CREATOR : Parcelable.Creator<BuzzwordBean> {
        override fun createFromParcel(parcel: Parcel?): BuzzwordBean {
            return BuzzwordBean().apply {
                // With a null parcel every safe call yields null, so the nullable fields stay null
                // and both booleans become false.
                this.id = parcel?.readLong()
                this.title = parcel?.readString()
                this.subtitle = parcel?.readString()
                this.content = parcel?.readString()
                this.summary = parcel?.readString()
                val list = ArrayList<String>()
                // pinyin is always a non-null list after unparceling, empty when nothing was read.
                parcel?.readList(list, String::class.java.classLoader)
                this.pinyin = list
                this.favouriteCount = parcel?.readInt()
                this.commentCount = parcel?.readInt()
                // Booleans travel as ints, with 1 meaning true, mirroring writeToParcel.
                this.isFavourite = parcel?.readInt() == 1
                this.isCollected = parcel?.readInt() == 1
                this.commentCountString = parcel?.readString().orEmpty()
                this.favouriteCountString = parcel?.readString().orEmpty()
            }
        }

        override fun newArray(size: Int): Array<BuzzwordBean?> {
            return arrayOfNulls(size)
        }

        /**
         * Lives on the companion, so callers can report a collect result with only an id. Every
         * value is a string, and booleans are written as "true" or "false".
         */
        fun getCollectHandleMsg(id: String, success: Boolean, isCollected: Boolean): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["id"] = id
            map["type"] = "collect"
            map["is_collected"] = if (isCollected) "true" else "false"
            map["success"] = if (success) "true" else "false"
            return map
        }
    }

    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("subtitle")
    @Expose
    var subtitle: String? = null

    @SerializedName("summary")
    @Expose
    var summary: String? = null

    @SerializedName("content")
    @Expose
    var content: String? = null

    @SerializedName("pinyin")
    @Expose
    var pinyin: List<String>? = null

    @SerializedName("comment_count")
    @Expose
    var commentCount: Int? = null

    @SerializedName("favourite_count")
    @Expose
    var favouriteCount: Int? = null

    @SerializedName("id")
    @Expose
    var id: Long? = null

    @SerializedName("signature")
    @Expose
    var signature: String? = null

    @SerializedName("is_favourite")
    @Expose
    var isFavourite: Boolean? = null

    @SerializedName("is_collected")
    @Expose
    var isCollected: Boolean? = null

    /**
     * Read by decryptContent, which runs AppUtils.decrypt only when this flag is true.
     */
    @SerializedName("i_s_e")
    @Expose
    var isEncrypt: Boolean? = null

    /**
     * Display strings derived by the refresh methods; they are never null and default to empty.
     */
    var commentCountString: String = ""
    var favouriteCountString: String = ""

    /**
     * Null or false leaves content untouched. The call overwrites content in place, so each call
     * passes the current content through AppUtils.decrypt again.
     */
    private fun decryptContent() {
        isEncrypt?.let {
            if (it)
                content = AppUtils.decrypt(content, signature)
        }
    }

    /**
     * A null or negative count becomes 0 before formatting. For example, -3 becomes 0 and is then
     * passed to NumberFormatter.formatCount.
     */
    fun refreshCommentCount() {
        commentCount?.let {
            if (it <= 0)
                commentCount = 0
        } ?: apply {
            commentCount = 0
        }
        commentCountString = NumberFormatter.formatCount(commentCount)
    }

    /**
     * Clamps the same way, and a favourited item never shows 0: a count of 0 with isFavourite true
     * becomes 1.
     */
    private fun refreshFavouriteCount() {
        favouriteCount?.let {
            if (it <= 0)
                favouriteCount = 0
        } ?: apply {
            favouriteCount = 0
        }
        if (isFavourite == true) {
            favouriteCount?.let {
                if (it == 0)
                    favouriteCount = 1
            }
        }
        favouriteCountString = NumberFormatter.formatCount(favouriteCount)
    }

    /**
     * Adds or subtracts one, then lets refreshFavouriteCount clamp the result. Unfavouriting at a
     * count of 0 gives -1, which is clamped back to 0.
     */
    fun favouriteStateChanged(isFavourite: Boolean) {
        if (isFavourite) {
            this.isFavourite = true
            favouriteCount = (favouriteCount ?: 0) + 1
        } else {
            this.isFavourite = false
            favouriteCount = (favouriteCount ?: 0) - 1
        }
        refreshFavouriteCount()
    }

    /**
     * type reflects the current isFavourite, so call this after favouriteStateChanged. A null id
     * becomes the string "null".
     */
    fun getFavouriteHandleMsg(success: Boolean): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["id"] = id.toString()
        map["type"] = if (isFavourite == true) "favourite" else "not_favourite"
        map["success"] = if (success) "true" else "false"
        return map
    }

    /**
     * Decryption runs before the count refreshes, and the method returns this so it can be chained
     * after deserialization.
     */
    fun handleData(): BuzzwordBean {
        decryptContent()
        refreshCommentCount()
        refreshFavouriteCount()
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nulls are written as defaults: id 0, both counts 0, and both booleans 0.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(this.id ?: 0)
        parcel?.writeString(this.title)
        parcel?.writeString(this.subtitle)
        parcel?.writeString(this.content)
        parcel?.writeString(this.summary)
        parcel?.writeList(this.pinyin)
        parcel?.writeInt(this.favouriteCount ?: 0)
        parcel?.writeInt(this.commentCount ?: 0)
        parcel?.writeInt(if (this.isFavourite == true) 1 else 0)
        parcel?.writeInt(if (this.isCollected == true) 1 else 0)
        parcel?.writeString(this.commentCountString)
        parcel?.writeString(this.favouriteCountString)
    }


}
