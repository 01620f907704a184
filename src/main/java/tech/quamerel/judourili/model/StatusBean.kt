/*
 * StatusBean holds one feed entry, either a post or an ad slot. Gson fills the @Expose fields, and
 * handleData then prepares the entry for display: for an ad it fetches an ad object, and for a
 * post it builds the time, comment and favourite strings. Each count shares state with its display
 * string, so every change to a count goes through a refresh method that clamps the count and
 * reformats the string. The parcel is read back by position, so writeToParcel and createFromParcel
 * must keep the same field order.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.blankj.utilcode.util.StringUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.DateUtil
import tech.quamerel.judourili.util.NumberFormatter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

@Keep
class StatusBean() : Parcelable {

    /**
     * Null counts as a post, because every check on this field is written as == true.
     */
    @Expose
    @SerializedName("is_ad")
    var isAD: Boolean? = null
    /**
     * These two fields have no annotation, so Gson leaves them alone and they are never written to
     * the parcel. A parceled copy comes back with dspType 0 and no ad bean.
     */
    var dspType: Int = 0
    /**
     * This field is handed to the ad manager as its input bean and then replaced by whatever the
     * manager returns.
     */
    var dspADBean: DSPBean? = null

    @Expose
    @SerializedName("id")
    var id: Long? = null
    @Expose
    @SerializedName("last_comment_id")
    var lastCommentId: Long? = null
    @Expose
    @SerializedName("last_active_mark")
    var lastActiveMark: Long? = null
    @Expose
    @SerializedName("content")
    var content: String? = null
    @Expose
    @SerializedName("created_at")
    var createdAt: Long? = null
    @Expose
    @SerializedName("user")
    var user: UserBean? = null
    @Expose
    @SerializedName("share_url")
    var shareUrl: String? = null
    @Expose
    @SerializedName("comment_count")
    var commentCount: Int? = null
    @Expose
    @SerializedName("is_private")
    var isPrivate: Boolean? = null
    @Expose
    @SerializedName("is_editable")
    var isEditable: Boolean? = null
    @Expose
    @SerializedName("pictures")
    var pictures: List<PictureBean>? = null
    @Expose
    @SerializedName("favourite_count")
    var favouriteCount: Int? = null
    @Expose
    @SerializedName("is_favourite")
    var isFavourite: Boolean? = null

    /**
     * These strings stay empty until handleData has run the post path. Ad entries never fill them.
     */
    var timeString: String = ""
    var commentCountString: String = ""
    var favouriteCountString: String = ""

    /**
     * A null id still produces an entry, because toString on a null Long? gives the text "null".
     */
    val deleteHandleMsg: HashMap<String, String> get() {
        val hashMap = HashMap<String, String>()
        hashMap["id"] = id.toString()
        hashMap["type"] = "delete"
        return hashMap
    }

    /**
     * The type comes from the current isFavourite value, so call this after favouriteStateChanged
     * to report the new state.
     */
    fun getFavouriteHandleMsg(success: Boolean): HashMap<String, String> {
        val hashMap = HashMap<String, String>()
        hashMap["id"] = id.toString()
        hashMap["type"] = if (isFavourite == true) "favourite" else "not_favourite"
        hashMap["success"] = if (success) "true" else "false"
        return hashMap
    }

    fun getPrivacyHandleMsg(success: Boolean): HashMap<String, String> {
        val hashMap = HashMap<String, String>()
        hashMap["id"] = id.toString()
        hashMap["type"] = if (isPrivate == true) "private" else "public"
        hashMap["success"] = if (success) "true" else "false"
        return hashMap
    }

    /**
     * The method returns this so it can be chained straight after parsing. The ad path sets no
     * display strings.
     */
    fun handleData(): StatusBean {
        if (isAD == true) {
            dspType = ConfigUtil.instanceLazy.config?.dspType ?: 0
            getAD()
        } else {
            timeString = DateUtil.formatTime(createdAt, true)
            // The formatted time is extended with the post suffix from resources.
            timeString = "$timeString${StringUtils.getString(R.string.status_post)}"
            user?.handleData()
            refreshCommentCount()
            refreshFavouriteCount()
        }
        return this
    }

    /**
     * When the user has bound a phone, no fetch happens and dspADBean keeps its old value.
     */
    fun getAD() {
        if (UserSessionUtil.isBindPhone()) {
            return
        }

        // dspType 1 selects CSJ, anything else GDT
        val result =  when (dspType) {
            // The as? cast passes null when the stored bean belongs to the other network, for
            // example after the config's dspType has changed.
            1 -> CSJManager.getInstance().fetchAd(0, dspADBean as? CSJBean)
            else -> GDTManager.getInstance().fetchBean(0, dspADBean as? GDTBean)
        }
        dspADBean = result
    }

    /**
     * A null or negative count becomes 0 before formatting. For example, -3 becomes 0 and is then
     * formatted.
     */
    fun refreshCommentCount() {
        if (commentCount != null) {
            if (commentCount!! <= 0) {
                commentCount = 0
            }
        } else {
            commentCount = 0
        }

        this.commentCountString = NumberFormatter.formatCount(commentCount)
    }

    private fun refreshFavouriteCount() {
        if (favouriteCount != null) {
            if (favouriteCount!! <= 0) {
                favouriteCount = 0
            }
        } else {
            favouriteCount = 0
        }

        // An entry marked as favourite shows at least 1. For example, isFavourite true with a
        // count of null becomes 0 and then 1.
        if (isFavourite == true && favouriteCount != null && favouriteCount == 0) {
            favouriteCount = 1
        }

        this.favouriteCountString = NumberFormatter.formatCount(favouriteCount)
    }

    /**
     * The count moves by one and is then clamped. For example, unfavouriting at 0 gives -1, which
     * clamps to 0 and stays 0 because isFavourite is now false.
     */
    fun favouriteStateChanged(toFavourite: Boolean) {
        if (toFavourite) {
            isFavourite = true
            favouriteCount = (favouriteCount ?: 0) + 1
        } else {
            isFavourite = false
            favouriteCount = (favouriteCount ?: 0) - 1
        }
        refreshFavouriteCount()
    }

    /**
     * The author is appended in full-width parentheses only when the nickname is non-empty.
     * Otherwise the result is just the content, or "" when content is null.
     */
    val copyText: String get() {
        var content = this.content ?: ""
        val author = user?.nickname ?: ""
        if (author.isNotEmpty()) {
            content = "${content}（by $author）"
        }
        return content
    }

    companion object CREATOR : Parcelable.Creator<StatusBean> {
        /**
         * Reads follow exactly the order used in writeToParcel. Null ids written as 0 come back as
         * 0, and null booleans come back as false.
         */
        override fun createFromParcel(source: Parcel?): StatusBean {
            val bean = StatusBean()
            bean.isAD = (source?.readInt() == 1)
            bean.id = source?.readLong()
            bean.lastCommentId = source?.readLong()
            bean.lastActiveMark = source?.readLong()
            bean.content = source?.readString()
            bean.user = source?.readParcelable(UserBean::class.java.classLoader)
            bean.shareUrl = source?.readString()
            bean.isPrivate = (source?.readInt() == 1)
            bean.isEditable = (source?.readInt() == 1)
            val pictures = ArrayList<PictureBean>()
            // Pictures always end up as a list, which is empty if nothing was written.
            source?.readList(pictures, PictureBean::class.java.classLoader)
            bean.pictures = pictures
            bean.favouriteCount = source?.readInt()
            bean.commentCount = source?.readInt()
            bean.isFavourite = (source?.readInt() == 1)
            bean.commentCountString = source?.readString() ?: ""
            bean.favouriteCountString = source?.readString() ?: ""
            bean.timeString = source?.readString() ?: ""
            return bean
        }

        override fun newArray(size: Int): Array<StatusBean?> {
            return arrayOfNulls(size)
        }

        /**
         * The id is compared as text, so a null id only matches "null". Ads are skipped. When
         * several entries match, the last one wins.
         */
        fun findNonAdById(feeds: List<Any?>?, id: String): StatusBean? {
            val like = feeds?.filter {
                (it is StatusBean) &&
                        (it.isAD != true) &&
                        (it.id.toString() == id)
            }
            return if (like.isNullOrEmpty()) null else like.last() as StatusBean
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nulls are flattened here: Longs and Ints become 0 and booleans become 0 or 1. Any change in
     * order must be mirrored in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(if (isAD == true) 1 else 0)
        dest?.writeLong(id ?: 0)
        dest?.writeLong(lastCommentId ?: 0)
        dest?.writeLong(lastActiveMark ?: 0)
        dest?.writeString(content)
        // The user is written with flags value 1, and createFromParcel reads it back with
        // UserBean's class loader.
        dest?.writeParcelable(user, 1)
        dest?.writeString(shareUrl)
        dest?.writeInt(if (isPrivate == true) 1 else 0)
        dest?.writeInt(if (isEditable == true) 1 else 0)
        dest?.writeList(pictures)
        dest?.writeInt(favouriteCount ?: 0)
        dest?.writeInt(commentCount ?: 0)
        dest?.writeInt(if (isFavourite == true) 1 else 0)
        dest?.writeString(commentCountString)
        dest?.writeString(favouriteCountString)
        dest?.writeString(timeString)
    }
}
