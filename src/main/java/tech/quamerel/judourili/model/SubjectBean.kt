/*
 * Holds one subject as parsed by Gson, with @Expose marking the mapped fields, and passes it
 * between Android components as a Parcelable. After parsing, handleData must run once. It falls
 * back to the older cover key, decrypts the summary, and turns both counts into display strings.
 * favouriteStateChanged then keeps the favourite flag, count and string in step. CREATOR and
 * writeToParcel must read and write the fields in the same order.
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
class SubjectBean : Parcelable {

    @SerializedName("id")
    @Expose
    var id: Long? = null
    @SerializedName("title")
    @Expose
    var title: String? = null
    @SerializedName("summary")
    @Expose
    var summary: String? = null
    /**
     * Filled from the older "cover" key and used by handleData only when cover_url gave nothing.
     */
    @SerializedName("cover")
    @Expose
    private var old_cover: String? = null
    @SerializedName("cover_url")
    @Expose
    var cover: String? = null
    @SerializedName("attendees_count")
    @Expose
    var attendeesCount: Int? = null //参与人数
    @SerializedName("share_url")
    @Expose
    var shareUrl: String? = null
    @SerializedName("activity_banner")
    @Expose
    var activityBanner: String? = null
    @SerializedName("activity_detail_url")
    @Expose
    var activityDetailUrl: String? = null
    @SerializedName("award_notice")
    @Expose
    var awardNotice: String? = null
    @SerializedName("award_detail_url")
    @Expose
    var awardDetailUrl: String? = null

    @SerializedName("favourite_count")
    @Expose
    var favouriteCount: Int? = null
    @SerializedName("comment_count")
    @Expose
    var commentCount: Int? = null
    @SerializedName("is_favourite")
    @Expose
    var isFavourite: Boolean? = null
    @SerializedName("is_collected")
    @Expose
    var isCollected: Boolean? = null
    @SerializedName("is_sponsored")
    @Expose
    var isSponsored: Boolean? = null

    /**
     * Only an exact true here makes decryptContent rewrite summary; null and false leave it as
     * received.
     */
    @SerializedName("i_s_e")
    @Expose
    var isEncrypt: Boolean? = null
    @SerializedName("signature")
    @Expose
    var signature: String? = null

    @SerializedName("attenders")
    @Expose
    var attenders: List<UserBean>? = null

    /**
     * This field and the next three carry no Gson annotations, so parsing leaves them at their
     * defaults; the refresh methods fill the two count strings.
     */
    var headerTopPadding: Int = 0

    var firstItem: Boolean = false

    var commentCountString: String = ""

    var favouriteCountString: String = ""


    /**
     * Must run after Gson fills the fields: the cover fallback comes first, then the summary
     * decryption, then both counts are clamped and formatted. Returns the same instance so it can
     * be chained on a parse result.
     */
    fun handleData(): SubjectBean {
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

    private fun decryptContent() {
        if (isEncrypt != true) return

        // The signature from the same response is passed with summary to AppUtils.decrypt, and the
        // result replaces summary.
        val tmpSummary = AppUtils.decrypt(summary, signature)
        summary = tmpSummary
    }


    /**
     * Null or negative counts become 0 before formatting, so -3 is stored and formatted as 0.
     */
    fun refreshCommentCount() {
        val count = commentCount
        if (count != null) {
            if (count <= 0) {
                commentCount = 0
            }
        } else {
            commentCount = 0
        }
        commentCountString = NumberFormatter.formatCount(commentCount)
    }


    private fun refreshFavouriteCount() {
        val count = favouriteCount
        if (count != null) {
            if (count <= 0) {
                favouriteCount = 0
            }
        } else {
            favouriteCount = 0
        }
        // A favourited subject never shows a zero count: a null count with isFavourite true
        // becomes 0, then 1.
        val favourite = isFavourite ?: false
        if (favourite) {
            if (favouriteCount == 0) {
                favouriteCount = 1
            }
        }
        favouriteCountString = NumberFormatter.formatCount(favouriteCount)
    }

    /**
     * Adjusts the count by one and then re-clamps it, so unfavouriting at 0 gives -1, which
     * refreshFavouriteCount resets to 0.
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

    fun getFavouriteHandleMsg(isSuccess: Boolean): HashMap<String, String> {
        val params = HashMap<String, String>()
        // On a null id, toString yields the text "null".
        params["id"] = id.toString()
        // The type reflects the flag at call time, so after favouriteStateChanged it reports the
        // new state.
        params["type"] = if (isFavourite == true) "favourite" else "not_favourite"
        params["success"] = if (isSuccess) "true" else "false"
        return params
    }

    companion object CREATOR : Parcelable.Creator<SubjectBean> {
        /**
         * Reads in exactly the order writeToParcel writes. old_cover, isEncrypt, signature,
         * headerTopPadding and firstItem are not in the parcel and come back at their defaults.
         */
        override fun createFromParcel(parcel: Parcel?): SubjectBean {
            val subjectBean = SubjectBean()
            // A null id was written as 0, so it comes back as 0 rather than null; the same holds
            // for the Int counts.
            subjectBean.id = parcel?.readLong()
            subjectBean.title = parcel?.readString()
            subjectBean.summary = parcel?.readString()
            subjectBean.cover = parcel?.readString()
            subjectBean.attendeesCount = parcel?.readInt()
            subjectBean.shareUrl = parcel?.readString()
            subjectBean.activityBanner = parcel?.readString()
            subjectBean.activityDetailUrl = parcel?.readString()
            subjectBean.awardNotice = parcel?.readString()
            subjectBean.awardDetailUrl = parcel?.readString()
            subjectBean.favouriteCount = parcel?.readInt()
            subjectBean.commentCount = parcel?.readInt()
            // Booleans travel as ints, so a null flag returns as false.
            subjectBean.isFavourite = parcel?.readInt() == 1
            subjectBean.isCollected = parcel?.readInt() == 1
            subjectBean.isSponsored = parcel?.readInt() == 1
            val attenders: ArrayList<UserBean> = arrayListOf()
            parcel?.readList(attenders, UserBean::class.java.classLoader)
            subjectBean.attenders = attenders
            // The formatted strings are carried as written, so the receiver has them without
            // calling the refresh methods.
            subjectBean.commentCountString = parcel?.readString() ?: ""
            subjectBean.favouriteCountString = parcel?.readString() ?: ""
            return subjectBean
        }

        override fun newArray(size: Int): Array<SubjectBean?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id ?: 0L)
        parcel?.writeString(title)
        parcel?.writeString(summary)
        parcel?.writeString(cover)
        parcel?.writeInt(attendeesCount ?: 0)
        parcel?.writeString(shareUrl)
        parcel?.writeString(activityBanner)
        parcel?.writeString(activityDetailUrl)
        parcel?.writeString(awardNotice)
        parcel?.writeString(awardDetailUrl)
        parcel?.writeInt(favouriteCount ?: 0)
        parcel?.writeInt(commentCount ?: 0)
        parcel?.writeInt(if (isFavourite == true) 1 else 0)
        parcel?.writeInt(if (isCollected == true) 1 else 0)
        parcel?.writeInt(if (isSponsored == true) 1 else 0)
        parcel?.writeList(attenders)
        parcel?.writeString(commentCountString)
        parcel?.writeString(favouriteCountString)
    }
}
