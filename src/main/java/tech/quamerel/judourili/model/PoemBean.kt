package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.NumberFormatter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

@Keep
class PoemBean: Parcelable {
    @Expose
    @SerializedName("id")
    var id: Long? = null //ID

    @Expose
    @SerializedName("author_s")
    var author: String? = null //作者（集合）

    @Expose
    @SerializedName("dynasty")
    var dynasty: String? = null //朝代

    @Expose
    @SerializedName("highlight")
    var highlight: String? = null //诗句高亮文案

    @Expose
    @SerializedName("title")
    var title: String? = null //标题

    @Expose
    @SerializedName("content")
    var content: String? = null //正文

    @Expose
    @SerializedName("summary")
    var summary: String? = null //简述

    @Expose
    @SerializedName("annotation")
    var annotation: String? = null //注释

    @Expose
    @SerializedName("translation")
    var translation: String? = null //译文

    @Expose
    @SerializedName("appreciation")
    var appreciation: String? = null //赏析

    @Expose
    @SerializedName("favourite_count")
    var favouriteCount: Int? = null //点赞数

    @Expose
    @SerializedName("comment_count")
    var commentCount: Int? = null //评论数

    @Expose
    @SerializedName("is_favourite")
    var isFavourite: Boolean? = null //是否已点赞

    @Expose
    @SerializedName("is_collected")
    var isCollected: Boolean? = null //是否已收藏

    /**
     * When this is true, handleData replaces content with AppUtils.decrypt(content, signature);
     * null or false leaves content as it is.
     */
    @Expose
    @SerializedName("i_s_e")
    var isEncrypt: Boolean? = null

    /**
     * Used only as the second argument to AppUtils.decrypt.
     */
    @Expose
    @SerializedName("signature")
    var signature: String? = null

    @Expose
    @SerializedName("align")
    var align: String? = null //文字对齐方式(left,right,center)

    /**
     * The display strings are built by refreshCommentCount and refreshFavouriteCount, and they are
     * parcelled so a recreated bean keeps them without recounting.
     */
    var commentCountString: String = ""
    var favouriteCountString: String = ""

    /**
     * The ad fields and isEncrypt, signature and hasAnnotation are not written to the parcel, so a
     * bean read back from a parcel has their defaults until handleData runs again.
     */
    var dspADBean: DSPBean? = null
    var dspType: Int = 0
    var hasAnnotation = false //是否有注释/译文/赏析中的一个

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in createFromParcel field for field, or every
     * later value is read into the wrong property.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // A null id is written as 0, so the recreated bean has id 0 rather than null; a null align
        // likewise comes back as an empty string.
        dest?.writeLong(id ?: 0L)
        dest?.writeString(author)
        dest?.writeString(dynasty)
        dest?.writeString(highlight)
        dest?.writeString(title)
        dest?.writeString(content)
        dest?.writeString(summary)
        dest?.writeString(annotation)
        dest?.writeString(translation)
        dest?.writeString(appreciation)
        dest?.writeString(align ?: "")
        dest?.writeInt(favouriteCount ?: 0)
        dest?.writeInt(commentCount ?: 0)
        // Null and false are both written as 0, so after a round trip a null flag becomes false.
        dest?.writeInt(if (isFavourite == true) 1 else 0)
        dest?.writeInt(if (isCollected == true) 1 else 0)
        dest?.writeString(commentCountString)
        dest?.writeString(favouriteCountString)
    }

    companion object CREATOR : Parcelable.Creator<PoemBean> {
        override fun createFromParcel(source: Parcel?): PoemBean {
            val bean = PoemBean()
            bean.id = source?.readLong()
            bean.author = source?.readString()
            bean.dynasty = source?.readString()
            bean.highlight = source?.readString()
            bean.title = source?.readString()
            bean.content = source?.readString()
            bean.summary = source?.readString()
            bean.annotation = source?.readString()
            bean.translation = source?.readString()
            bean.appreciation = source?.readString()
            bean.align = source?.readString()
            bean.favouriteCount = source?.readInt()
            bean.commentCount = source?.readInt()
            // If source is null, null == 1 is false, so the flag defaults to false instead of
            // staying null.
            bean.isFavourite = source?.readInt() == 1
            bean.isCollected = source?.readInt() == 1
            bean.commentCountString = source?.readString() ?: ""
            bean.favouriteCountString = source?.readString() ?: ""
            return bean
        }

        override fun newArray(size: Int): Array<PoemBean?> {
            return arrayOfNulls(size)
        }

        /**
         * 收藏操作上报
         */
        fun buildCollectParams(id: String, success: Boolean, isCollected: Boolean): HashMap<String, String> {
            val params = HashMap<String, String>()
            params["id"] = id
            params["type"] = "collect"
            params["is_collected"] = if (isCollected) "true" else "false"
            params["success"] = if (success) "true" else "false"
            return params
        }
    }

    /**
     * Fetches an ad only when the poem has annotation, translation or appreciation text and the
     * user has no bound phone.
     */
    fun getAD() {
        if (!hasAnnotation) {
            return
        }

        if (UserSessionUtil.isBindPhone()) {
            return
        }

        // A dspType of 1 selects CSJ, and any other value selects GDT; the current ad object is
        // passed in only if it is of the matching bean type, otherwise the as? cast passes null.
        dspADBean = if (dspType == 1) CSJManager.getInstance().fetchAd(0, dspADBean as? CSJBean?) else GDTManager.getInstance().fetchBean(0, dspADBean as? GDTBean?)
    }

    /**
     * 切换收藏/点赞状态后
     *
     * @param favourited 处理完成后新的点赞/收藏状态
     */
    fun favouriteStateChanged(favourited: Boolean) {
        // With a count of 5, favouriting gives 6 and unfavouriting gives 4; unfavouriting from 0
        // gives -1, which refreshFavouriteCount clamps back to 0.
        if (favourited) {
            isFavourite = true
            favouriteCount = (favouriteCount ?: 0) + 1
        } else {
            isFavourite = false
            favouriteCount = (favouriteCount ?: 0) - 1
        }
        refreshFavouriteCount()
    }

    /**
     * 点赞/收藏操作上报
     *
     * @param success 点赞或收藏操作是否成功
     */
    fun getFavouriteHandleMsg(success: Boolean): HashMap<String, String> {
        val params = HashMap<String, String>()
        // A null id becomes the text "null" here.
        params["id"] = id.toString()
        // The type reflects isFavourite at call time, so it describes the state set by the last
        // favouriteStateChanged.
        params["type"] = if (isFavourite == true) "favourite" else "not_favourite"
        params["success"] = if (success) "true" else "false"
        return params
    }

    /**
     * 获取分享图中文字的对齐方式
     * 0, 靠左对齐
     * 1, 居中对齐
     * 2, 靠右对齐
     */
    fun getShareAlignment(): Int {
        return when (align) {
            "center" -> 1
            "right" -> 2
            else -> 0
        }
    }

    /**
     * 处理古诗词数据
     */
    fun handleData(): PoemBean {
        // Decryption runs first, then the count strings are built; hasAnnotation must be set
        // before getAD can fetch anything, and the method returns this so it can be chained after
        // parsing.
        decryptContent()
        refreshCommentCount()
        refreshFavouriteCount()
        val appConfig = ConfigUtil.instanceLazy.config
        // With no config loaded this is 0, which makes getAD use the GDT branch.
        dspType = appConfig?.dspType ?: 0
        hasAnnotation = !annotation.isNullOrEmpty() || !translation.isNullOrEmpty() || !appreciation.isNullOrEmpty()
        return this
    }

    /**
     * 刷新评论文案
     */
    fun refreshCommentCount() {
        // Null and negative counts are both stored as 0, so a count of -3 is shown as
        // formatCount(0).
        if (commentCount == null) {
            commentCount = 0
        } else if ((commentCount ?: 0) <= 0) {
            commentCount = 0
        }
        commentCountString = NumberFormatter.formatCount(commentCount)
    }

    /**
     * 刷新点赞文案
     */
    private fun refreshFavouriteCount() {
        if (favouriteCount == null) {
            favouriteCount = 0
        } else if ((favouriteCount ?: 0) <= 0) {
            favouriteCount = 0
        }
        // If the user has favourited but the server count is 0, it is shown as 1 so that the
        // user's own favourite is counted.
        if (isFavourite == true && favouriteCount == 0) {
            favouriteCount = 1
        }
        favouriteCountString = NumberFormatter.formatCount(favouriteCount)
    }

    /**
     * 解密古诗词正文
     */
    private fun decryptContent() {
        // Only an explicit true triggers decryption; null counts as plain text.
        if (isEncrypt != true) {
            return
        }
        content = AppUtils.decrypt(content, signature)
    }
}
