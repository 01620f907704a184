/*
 * Holds an author record that Gson fills from JSON keys and that Android components pass to each
 * other as a Parcelable. handleData falls back to the legacy cover key when cover_url is missing.
 * subscriptionStateChanged keeps the follow flag and follower count in step locally. writeToParcel
 * and CREATOR must write and read the same fields in the same order. The legacy cover field is not
 * parceled, so handleData must run before parceling for its value to be carried over.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class AuthorBean(): Parcelable{
    @Expose
    @SerializedName("id")
    var id: Long?=null
    @Expose
    @SerializedName("cover_url")
    var cover: String?=null
    @Expose
    @SerializedName("profile_banner_url")
    var profileBanner: String?=null
    @Expose
    @SerializedName("gender")
    var gender: String?=null
    @Expose
    @SerializedName("description")
    var description: String?=null
    @Expose
    @SerializedName("name")
    var name: String?=null
    @Expose
    @SerializedName("type")
    var type: String?=null
    @Expose
    @SerializedName("ref_type_icon")
    var refTypeIcon: String?=null
    @Expose
    @SerializedName("is_followed")
    var isFollowed: Boolean?=null
    @Expose
    @SerializedName("followers_count")
    var followersCount: Int?=null
    @Expose
    @SerializedName("sentences_count")
    var sentencesCount: Int?=null
    @Expose
    @SerializedName("user")
    var contributor: UserBean?=null
    @Expose
    @SerializedName("is_verified")
    var isVerified: Boolean?=null
    @Expose
    @SerializedName("is_locked")
    var isLocked: Boolean?=null

    // old cover field
    @Expose
    @SerializedName("cover")
    private var old_cover: String?=null

    /**
     * Returns this so it can be chained after parsing. A non-empty cover is kept, and if both
     * cover keys are empty, cover stays as it was.
     */
    fun handleData(): AuthorBean {
        if (cover.isNullOrEmpty()) {
            if (!old_cover.isNullOrEmpty()) {
                cover=old_cover
            }
        }
        return this
    }

    /**
     * Changes the count by one, starting from 0 when it is null, then clamps it at 0. For example,
     * a null count with an unsubscribe gives -1, which becomes 0.
     */
    fun subscriptionStateChanged(subscribed: Boolean) {
        if (subscribed) {
            isFollowed=true
            followersCount= (followersCount?:0) + 1
        } else {
            isFollowed=false
            followersCount= (followersCount?:0) - 1
        }
        if (followersCount?:0 < 0) followersCount=0
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nulls do not survive the round trip: a null id, count or flag is written as 0 or false, so
     * it reads back as 0 or false instead of null.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id?:0)
        dest?.writeString(cover)
        dest?.writeString(profileBanner)
        dest?.writeString(gender)
        dest?.writeString(description)
        dest?.writeString(name)
        dest?.writeString(type)
        dest?.writeString(refTypeIcon)
        dest?.writeInt(if (isFollowed==true) 1 else 0)
        dest?.writeInt(followersCount?:0)
        dest?.writeInt(sentencesCount?:0)
        dest?.writeParcelable(contributor,Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        dest?.writeInt(if (isVerified==true) 1 else 0)
        dest?.writeInt(if (isLocked==true) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<AuthorBean> {
        override fun createFromParcel(parcel: Parcel?): AuthorBean {
            return AuthorBean().apply {
                id=parcel?.readLong()
                cover=parcel?.readString()
                profileBanner=parcel?.readString()
                gender=parcel?.readString()
                description=parcel?.readString()
                name=parcel?.readString()
                type=parcel?.readString()
                refTypeIcon=parcel?.readString()
                isFollowed=parcel?.readInt() == 1
                followersCount=parcel?.readInt()
                sentencesCount=parcel?.readInt()
                // The UserBean class loader lets the nested contributor be rebuilt. Its place
                // between the counts and the flags must match writeToParcel.
                contributor=parcel?.readParcelable(UserBean::class.java.classLoader)
                isVerified=parcel?.readInt() == 1
                isLocked=parcel?.readInt() == 1
            }
        }

        override fun newArray(size: Int): Array<AuthorBean?> {
            return arrayOfNulls(size)
        }
    }
}
