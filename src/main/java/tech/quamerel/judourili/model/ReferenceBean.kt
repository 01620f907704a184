/*
 * Models a reference item that Gson reads from JSON and that Android passes between components as
 * a Parcelable. After parsing, handleData() fills cover from the fallback key, and
 * subscriptionStateChanged() keeps the follow flag and follower count in step. writeToParcel() and
 * ReferenceBeanCreator must handle the same fields in the same order, and nulls become 0 or false
 * along the way.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class ReferenceBean : Parcelable {

    companion object {
        const val REFERENCE_SCREENSHOT_ID = 32192L

        @JvmField val CREATOR = ReferenceBeanCreator()
    }

    @SerializedName("id")
    @Expose
    var id: Long? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("cover_url")
    @Expose
    var cover: String? = null

    // Fallback for "cover_url", used by handleData()
    @SerializedName("cover")
    @Expose
    private var old_cover: String? = null

    @SerializedName("type")
    @Expose
    var type: String? = null

    @SerializedName("reference_type")
    @Expose
    var referenceType: String? = null

    @SerializedName("is_locked")
    @Expose
    var isLocked: Boolean? = null

    @SerializedName("is_followed")
    @Expose
    var isFollowed: Boolean? = null

    @SerializedName("followers_count")
    @Expose
    var followersCount: Int? = null

    @SerializedName("sentences_count")
    @Expose
    var sentencesCount: Int? = null

    @SerializedName("user")
    @Expose
    var contributor: UserBean? = null

    @SerializedName("is_verified")
    @Expose
    var isVerified: Boolean? = null

    /**
     * Call this after parsing. Gson fills cover and old_cover separately, so a payload that only
     * sends "cover" leaves cover null until it is copied here. A non-empty cover_url always wins.
     */
    fun handleData(): ReferenceBean {
        if (cover.isNullOrEmpty() && !old_cover.isNullOrEmpty()) {
            cover = old_cover
        }
        return this
    }

    /**
     * Moves the count by one toward the new state, treating null as 0. Unsubscribing from null
     * gives -1, which the check below clamps to 0. Subscribing from 4 gives 5.
     */
    fun subscriptionStateChanged(subscribed: Boolean) {
        if (subscribed) {
            isFollowed = true
            followersCount = (followersCount ?: 0) + 1
        } else {
            isFollowed = false
            followersCount = (followersCount ?: 0) - 1
        }
        if (followersCount == null || followersCount!! < 0) {
            followersCount = 0
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This write order is the format that createFromParcel reads back, so changing one side shifts
     * every later value. old_cover is not written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id ?: 0L)
        dest?.writeString(cover)
        dest?.writeString(description)
        dest?.writeString(name)
        dest?.writeString(type)
        dest?.writeString(referenceType)
        // Booleans are sent as 1 or 0, so null and false both come back as false.
        dest?.writeInt(if (isFollowed == true) 1 else 0)
        dest?.writeInt(followersCount ?: 0)
        dest?.writeInt(sentencesCount ?: 0)
        dest?.writeParcelable(contributor, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        dest?.writeInt(if (isVerified == true) 1 else 0)
        dest?.writeInt(if (isLocked == true) 1 else 0)
    }

    class ReferenceBeanCreator : Parcelable.Creator<ReferenceBean> {
        override fun createFromParcel(source: Parcel?): ReferenceBean {
            return ReferenceBean().apply {
                // A null id was written as 0, so it returns as 0, not null. The two counts behave
                // the same way.
                id = source?.readLong()
                cover = source?.readString()
                description = source?.readString()
                name = source?.readString()
                type = source?.readString()
                referenceType = source?.readString()
                isFollowed = source?.readInt() == 1
                followersCount = source?.readInt()
                sentencesCount = source?.readInt()
                contributor =
                    source?.readParcelable(UserBean::class.java.classLoader)
                isVerified = source?.readInt() == 1
                isLocked = source?.readInt() == 1
            }
        }

        override fun newArray(size: Int): Array<ReferenceBean?> {
            return arrayOfNulls(size)
        }
    }
}
