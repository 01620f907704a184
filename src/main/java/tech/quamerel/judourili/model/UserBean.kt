/*
 * Holds one user's profile, counters and account flags as Gson fills them from the JSON keys in
 * each @SerializedName, and passes that object between Android components through Parcelable.
 * writeToParcel writes the fields in a fixed sequence and UserBeanCreator reads them back in
 * exactly that sequence, so any field added or moved must change in both places together. The
 * round trip turns null numbers into 0 and null flags into false, and leaves out isBaned, isClosed
 * and headerHeight, so those come back as null, null and 0.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class UserBean() : Parcelable {
    @SerializedName(value = "uid")
    @Expose
    var uid: Long? = null

    @SerializedName(value = "nickname")
    @Expose
    var nickname: String? = null

    @SerializedName(value = "profile_banner")
    @Expose
    var profileBanner: String? = null

    @SerializedName(value = "description")
    @Expose
    var description: String? = null

    @SerializedName(value = "gender")
    @Expose
    var gender: String? = null

    @SerializedName(value = "birthday")
    @Expose
    var birthday: String? = null

    @SerializedName(value = "avatar")
    @Expose
    var avatar: String? = null

    @SerializedName(value = "creation_count")
    @Expose
    var creationCount: Int? = null

    @SerializedName(value = "sentences_count")
    @Expose
    var sentencesCount: Int? = null

    @SerializedName(value = "favourites_count")
    @Expose
    var favouritesCount: Int? = null

    @SerializedName(value = "subscriptions_count")
    @Expose
    var subscriptionsCount: Int? = null

    @SerializedName(value = "followers_count")
    @Expose
    var followersCount: Int? = null

    @SerializedName(value = "followings_count")
    @Expose
    var followingsCount: Int? = null

    @SerializedName(value = "collections_count")
    @Expose
    var collectionsCount: Int? = null

    @SerializedName(value = "likes_count")
    @Expose
    var likesCount: Int? = null

    @SerializedName(value = "token")
    @Expose
    var token: String? = null

    @SerializedName(value = "invalid_nickname")
    @Expose
    var invalidNickname: Boolean? = null

    @SerializedName(value = "is_bind_phone")
    @Expose
    var isBindPhone: Boolean? = null

    @SerializedName(value = "is_member")
    @Expose
    var isMember: Boolean? = null

    @SerializedName(value = "is_year_member")
    @Expose
    var isYearMember: Boolean? = null

    @SerializedName(value = "nickname_color")
    @Expose
    var nicknameColor: String? = null

    @SerializedName(value = "member_expired_at")
    @Expose
    var memberExpiredAt: Long? = null

    @SerializedName(value = "next_time_change_nickname")
    @Expose
    var nextTimeChangeNickname: Long? = null

    @SerializedName(value = "points")
    @Expose
    var points: Int? = null

    @SerializedName(value = "uuid")
    @Expose
    var uuid: String? = null

    @SerializedName(value = "is_self")
    @Expose
    var isSelf: Boolean? = null

    @SerializedName(value = "is_alpha_tester")
    @Expose
    var isAlphaTester: Boolean? = null

    @SerializedName(value = "is_root")
    @Expose
    var isRoot: Boolean? = null

    @SerializedName(value = "is_baned")
    @Expose
    var isBaned: Boolean? = null

    @SerializedName(value = "is_closed")
    @Expose
    var isClosed: Boolean? = null

    @SerializedName(value = "is_followed")
    @Expose
    var isFollowed: Boolean? = null

    var headerHeight = 0

    /**
     * Applies a local follow or unfollow by setting isFollowed and moving followersCount by one,
     * with null counted as 0. It does not check the previous isFollowed, so it must be called once
     * per real change or the count drifts.
     */
    fun followStateChanged(isFollowed: Boolean) {
        if (isFollowed) {
            this.isFollowed = true
            followersCount = (followersCount ?: 0) + 1
        } else {
            this.isFollowed = false
            followersCount = (followersCount ?: 0) - 1
        }
        // Floors the count at zero: unfollowing with followersCount null gives 0 - 1 = -1, which
        // becomes 0, while following with 5 gives 6 and stays.
        if (followersCount == null || followersCount!! < 0) {
            followersCount = 0
        }
    }

    /**
     * Returns this same instance untouched, not a copy.
     */
    fun handleData(): UserBean {
        return this
    }

    /**
     * Nullable numbers are written as 0 when null, because the primitive write calls take no null,
     * while writeString also carries null strings. With a null parcel every call is skipped and
     * nothing is written.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(uid ?: 0)
        parcel?.writeString(nickname)
        parcel?.writeString(profileBanner)
        parcel?.writeString(description)
        parcel?.writeString(gender)
        parcel?.writeString(birthday)
        parcel?.writeString(avatar)
        parcel?.writeInt(creationCount ?: 0)
        parcel?.writeInt(sentencesCount ?: 0)
        parcel?.writeInt(favouritesCount ?: 0)
        parcel?.writeInt(subscriptionsCount ?: 0)
        parcel?.writeInt(followersCount ?: 0)
        parcel?.writeInt(followingsCount ?: 0)
        parcel?.writeInt(collectionsCount ?: 0)
        parcel?.writeInt(likesCount ?: 0)
        parcel?.writeString(token)
        // A flag writes 1 only when it is exactly true, so false and null both become 0 and read
        // back as false.
        parcel?.writeInt(if (invalidNickname == true) 1 else 0)
        parcel?.writeInt(if (isBindPhone == true) 1 else 0)
        parcel?.writeInt(if (isMember == true) 1 else 0)
        parcel?.writeInt(if (isYearMember == true) 1 else 0)
        parcel?.writeString(nicknameColor)
        parcel?.writeLong(memberExpiredAt ?: 0)
        parcel?.writeLong(nextTimeChangeNickname ?: 0)
        parcel?.writeInt(points ?: 0)
        parcel?.writeString(uuid)
        parcel?.writeInt(if (isSelf == true) 1 else 0)
        parcel?.writeInt(if (isAlphaTester == true) 1 else 0)
        parcel?.writeInt(if (isRoot == true) 1 else 0)
        parcel?.writeInt(if (isFollowed == true) 1 else 0)
    }

    /**
     * 0 means the flattened data holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Rebuilds a UserBean by reading each value with the same type and position that writeToParcel
     * used; one misordered read shifts every later field.
     */
    class UserBeanCreator : Parcelable.Creator<UserBean> {
        override fun createFromParcel(parcel: Parcel?): UserBean {
            with (UserBean()) {
                uid = parcel?.readLong()
                nickname = parcel?.readString()
                profileBanner = parcel?.readString()
                description = parcel?.readString()
                gender = parcel?.readString()
                birthday = parcel?.readString()
                avatar = parcel?.readString()
                creationCount = parcel?.readInt()
                sentencesCount = parcel?.readInt()
                favouritesCount = parcel?.readInt()
                subscriptionsCount = parcel?.readInt()
                followersCount = parcel?.readInt()
                followingsCount = parcel?.readInt()
                collectionsCount = parcel?.readInt()
                likesCount = parcel?.readInt()
                token = parcel?.readString()
                // With a null parcel this compares null == 1, which gives false, while the string
                // and number fields stay null.
                invalidNickname = parcel?.readInt() == 1
                isBindPhone = parcel?.readInt() == 1
                isMember = parcel?.readInt() == 1
                isYearMember = parcel?.readInt() == 1
                nicknameColor = parcel?.readString()
                memberExpiredAt = parcel?.readLong()
                nextTimeChangeNickname = parcel?.readLong()
                points = parcel?.readInt()
                uuid = parcel?.readString()
                isSelf = parcel?.readInt() == 1
                isAlphaTester = parcel?.readInt() == 1
                isRoot = parcel?.readInt() == 1
                isFollowed = parcel?.readInt() == 1
                return this
            }
        }

        /**
         * Returns an array of the requested length with every slot null, used when a parcel holds
         * an array of these objects.
         */
        override fun newArray(size: Int): Array<UserBean?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR = UserBeanCreator()
    }
}
