/*
 * Holds one sentence record that Gson fills from the @SerializedName keys, and passes it between
 * components through Parcelable. After parsing, handleData prepares the record for display. Ad
 * records get dspType from the config and fetch a DSP bean. Other records normalise their nested
 * beans, filter tags, decrypt content, clamp the counts into display strings and build the detail
 * summary. favouriteStateChanged and refreshCommentCount keep the counts and their strings in step
 * after user actions, and the HashMap builders produce uuid/type/success maps for collect,
 * favourite and delete results.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.blankj.utilcode.util.StringUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.NumberFormatter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

@Keep
class SentenceBean : Parcelable {

    @SerializedName("uuid")
    @Expose
    var uuid: String? = null
    @SerializedName("content")
    @Expose
    var content: String? = null
    @SerializedName("subheading")
    @Expose
    var subheading: String? = null
    @SerializedName("user")
    @Expose
    var user: UserBean? = null
    @SerializedName("share_url")
    @Expose
    var shareUrl: String? = null
    @SerializedName("is_private")
    @Expose
    var isPrivate: Boolean? = null
    @SerializedName("is_editable")
    @Expose
    var isEditable: Boolean? = null
    @SerializedName("author")
    @Expose
    var author: AuthorBean? = null
    @SerializedName("reference")
    @Expose
    var reference: ReferenceBean? = null
    @SerializedName("is_disabled_comment")
    @Expose
    var isDisabledComment: Boolean? = null
    @SerializedName("pictures")
    @Expose
    var pictures: List<PictureBean>? = null
    @SerializedName("tags")
    @Expose
    var tags: List<TagBean>? = null
    @SerializedName("mask_color")
    @Expose
    var maskColor: String? = null
    @SerializedName("mask_transparent")
    @Expose
    var maskTransparent: Float? = null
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

    /**
     * These start empty and are set only by the refresh methods, from the clamped counts.
     */
    var commentCountString: String = ""
    var favouriteCountString: String = ""

    @SerializedName("is_ad")
    @Expose
    var isAD: Boolean? = null
    /**
     * Set from the config in handleData for ad records, and 0 when the config or its value is
     * null.
     */
    var dspType: Int = 0
    /**
     * The previous bean is handed back to the manager when its type matches the chosen manager;
     * otherwise null is passed.
     */
    var dspADBean: DSPBean? = null
    var suggest: Boolean? = null
    @SerializedName("i_s_e")
    @Expose
    var isEncrypt: Boolean? = null

    @SerializedName("signature")
    @Expose
    var signature: String? = null

    /**
     * Chooses getScreenshotAD over getAD in handleData, so it must be set before handleData runs.
     */
    var inScreenshot: Boolean = false
    var detail: String? = null
    var isLast: Boolean? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one must go
     * into the other at the same position, or every later read shifts.
     */
    companion object CREATOR : Parcelable.Creator<SentenceBean> {
        override fun createFromParcel(parcel: Parcel?): SentenceBean {
            return SentenceBean().apply {
                // Each Boolean read this way is true or false, never null, because null was
                // written as 0.
                isAD = parcel?.readInt() == 1
                uuid = parcel?.readString()
                content = parcel?.readString()
                subheading = parcel?.readString()
                user = parcel?.readParcelable(UserBean::class.java.classLoader)
                shareUrl = parcel?.readString()
                isPrivate = parcel?.readInt() == 1
                isEditable = parcel?.readInt() == 1
                author = parcel?.readParcelable(AuthorBean::class.java.classLoader)
                reference = parcel?.readParcelable(ReferenceBean::class.java.classLoader)
                isDisabledComment = parcel?.readInt() == 1
                // readList adds into an existing list, so a new ArrayList is assigned first and
                // then filled.
                pictures = ArrayList()
                parcel?.readList((pictures as ArrayList<PictureBean>?)!!, PictureBean::class.java.classLoader)
                tags = ArrayList()
                parcel?.readList((tags as ArrayList<TagBean>?)!!, TagBean::class.java.classLoader)
                maskColor = parcel?.readString()
                // A null maskTransparent was written as 0.2f and comes back as 0.2f, and null
                // counts come back as 0.
                maskTransparent = parcel?.readFloat()
                favouriteCount = parcel?.readInt()
                commentCount = parcel?.readInt()
                isFavourite = parcel?.readInt() == 1
                isCollected = parcel?.readInt() == 1
                commentCountString = parcel?.readString() ?: ""
                favouriteCountString = parcel?.readString() ?: ""
                suggest = parcel?.readInt() == 1
                detail = parcel?.readString()
            }
        }

        override fun newArray(size: Int): Array<SentenceBean?> {
            return arrayOfNulls(size)
        }

        /**
         * For example, ("abc", true, false) gives uuid=abc, type=collect, is_collected=false,
         * success=true.
         */
        fun buildCollectHandleMsg(id: String, success: Boolean, collected: Boolean): HashMap<String, String> {
            val hashMap = HashMap<String, String>()
            hashMap["uuid"] = id
            hashMap["type"] = "collect"
            hashMap["is_collected"] = if (collected) "true" else "false"
            hashMap["success"] = if (success) "true" else "false"
            return hashMap
        }

        /**
         * Skips items that are not SentenceBean and ad records, and returns the first uuid match.
         * Returns null when the list is null or nothing matches.
         */
        fun findByUuid(list: List<Any?>?, uuid: String): SentenceBean? {
            return list?.filter {
                   it is SentenceBean
                   && it.isAD != true
                   && it.uuid == uuid
            }?.takeIf {
                it.isNotEmpty()
            }?.get(0) as? SentenceBean
        }
    }

    /**
     * Only non-ad records with isEncrypt true are changed: content is replaced in place by
     * AppUtils.decrypt using signature.
     */
    private fun decryptContent() {
        if (isAD == true) return
        if (isEncrypt != true) return
        content = AppUtils.decrypt(content, signature)
    }

    /**
     * Returns this so the call can be chained. In the non-ad branch, decryptContent runs before
     * detail(), so the summary holds the decrypted content.
     */
    fun handleData(): SentenceBean {
        if (isAD == true) {
            val config = ConfigUtil.instanceLazy.config
            dspType = config?.dspType ?: 0
            if (inScreenshot) {
                getScreenshotAD()
            } else {
                getAD()
            }
        } else {
            user?.handleData()
            author?.handleData()
            reference?.handleData()

            handleTags()
            decryptContent()
            refreshCommentCount()
            refreshFavouriteCount()
            detail = detail()
        }
        return this
    }

    /**
     * Only when author is null and the reference id equals 32192 are tags with id 831 dropped. A
     * null or empty tag list is left as it is.
     */
    private fun handleTags() {
        if (author == null) reference?.let { referenceBean ->
            referenceBean.id?.takeIf {
                it == 32192L
            }?.let {
                tags?.takeIf {
                    it.isNotEmpty()
                }?.filter {
                    it.id != 831L
                }?.let {
                    tags = it
                }
            }
        }
    }

    /**
     * Returns early when UserSessionUtil.isBindPhone() is true, leaving dspADBean unchanged. It
     * passes 3 as the first argument, where getAD passes 0.
     */
    fun getScreenshotAD() {
        if (UserSessionUtil.isBindPhone()) return
        // dspType 1 selects CSJ, any other value GDT
        dspADBean = when {
            dspType != 1 -> {
                GDTManager.getInstance().fetchBean(3, dspADBean as? GDTBean)
            }
            else -> {
                CSJManager.getInstance().fetchAd(3, dspADBean as? CSJBean)
            }
        }
    }

    /**
     * Same early return and manager choice as getScreenshotAD, but it passes 0 as the first
     * argument.
     */
    fun getAD() {
        if (UserSessionUtil.isBindPhone()) return
        // dspType 1 selects CSJ, any other value GDT
        dspADBean = when {
            dspType != 1 -> {
                GDTManager.getInstance().fetchBean(0, dspADBean as? GDTBean)
            }
            else -> {
                CSJManager.getInstance().fetchAd(0, dspADBean as? CSJBean)
            }
        }
    }

    /**
     * A null count stays null through plus and minus, and refreshFavouriteCount then sets it to 0.
     * For example, a null count with favourite=true ends at 1, and unfavouriting from 0 gives -1,
     * which is clamped back to 0.
     */
    fun favouriteStateChanged(favourite: Boolean) {
        if (favourite) {
            isFavourite = true
            favouriteCount = favouriteCount?.plus(1)
        } else {
            isFavourite = false
            favouriteCount = favouriteCount?.minus(1)
        }
        refreshFavouriteCount()
    }

    /**
     * let returns Unit, which is not null, so the run block fires only when commentCount is null.
     * For example, -3 and null both become 0 before formatting.
     */
    fun refreshCommentCount() {
        commentCount?.let {
            if (it <= 0) commentCount = 0
        } ?: kotlin.run {
            commentCount = 0
        }
        commentCountString = NumberFormatter.formatCount(commentCount)
    }

    private fun refreshFavouriteCount() {
        favouriteCount?.let {
            if (it <= 0) favouriteCount = 0
        } ?: kotlin.run {
            favouriteCount = 0
        }
        // A favourited record shows at least 1, so a count of 0 with isFavourite true becomes 1.
        if (isFavourite == true) {
            if (favouriteCount == 0) {
                favouriteCount = 1
            }
        }
        favouriteCountString = NumberFormatter.formatCount(favouriteCount)
    }

    /**
     * type is read from isFavourite at the moment of the call, and a null uuid becomes an empty
     * string.
     */
    fun getFavouriteHandleMsg(success: Boolean): HashMap<String, String> {
        val hashMap = HashMap<String, String>()
        hashMap["uuid"] = uuid ?: ""
        hashMap["type"] = if (isFavourite == true) "favourite" else "not_favourite"
        hashMap["success"] = if (success) "true" else "false"
        return hashMap
    }

    /**
     * Builds a new map on every access, and success is always "true".
     */
    val deleteHandleMsg: HashMap<String, String> get() {
        val hashMap = HashMap<String, String>()
        hashMap["uuid"] = uuid ?: ""
        hashMap["type"] = "delete"
        hashMap["success"] = "true"
        return hashMap
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nullable Booleans are written as 1 only when true, so null and false both read back as
     * false.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(if (isAD == true) 1 else 0)
        dest?.writeString(uuid)
        dest?.writeString(content)
        dest?.writeString(subheading)
        dest?.writeParcelable(user, 1)
        dest?.writeString(shareUrl)
        dest?.writeInt(if (isPrivate == true) 1 else 0)
        dest?.writeInt(if (isEditable == true) 1 else 0)
        dest?.writeParcelable(author, 1)
        dest?.writeParcelable(reference, 1)
        dest?.writeInt(if (isDisabledComment == true) 1 else 0)
        dest?.writeList(pictures)
        dest?.writeList(tags)
        dest?.writeString(maskColor)
        dest?.writeFloat(maskTransparent ?: 0.2f)
        dest?.writeInt(favouriteCount ?: 0)
        dest?.writeInt(commentCount ?: 0)
        dest?.writeInt(if (isFavourite == true) 1 else 0)
        dest?.writeInt(if (isCollected == true) 1 else 0)
        dest?.writeString(commentCountString)
        dest?.writeString(favouriteCountString)
        dest?.writeInt(if (suggest == true) 1 else 0)
        dest?.writeString(detail)
    }

    /**
     * For example, content "hi", first picture url "u", author id 5 and a null reference give
     * content:hi,pic:u,author:5,reference:0. Only the first picture is used, and an empty or null
     * list gives an empty pic.
     */
    fun detail(): String {
        return String.format("content:%s,pic:%s,author:%d,reference:%d", content ?: "", pictures?.takeIf { it.isNotEmpty() }?.get(0)?.url ?: "", author?.id ?: 0, reference?.id ?: 0)
    }

    /**
     * The author is credited only when its name is not empty and differs from the nameless string
     * resource. Content "C" with author "A" and reference "R" gives "C（A R）". Author alone gives
     * "C（by A）", reference alone gives "C（from R）", and a null content counts as empty.
     */
    val copyText: String get() {
        var copyAuthor = ""
        if (
            !author?.name.isNullOrEmpty()
            && author?.name != StringUtils.getString(R.string.nameless)
        ) copyAuthor += author?.name.orEmpty()
        var copyReference = ""
        if (!reference?.name.isNullOrEmpty()) copyReference += reference?.name.orEmpty()

        var content = content ?: ""
        return when {
            copyAuthor.isNotEmpty() && copyReference.isNotEmpty() -> content + String.format("（%s %s）", copyAuthor, copyReference)
            copyAuthor.isNotEmpty() -> content + String.format("（by %s）", copyAuthor)
            copyReference.isNotEmpty() -> content + String.format("（from %s）", copyReference)
            else -> content
        }
    }

    /**
     * Uses the same author and reference rules as copyText but without content. Author "A" and
     * reference "R" give "A R", and an empty string is returned when neither applies.
     */
    fun getCopyAuthor(): String {
        var author = ""
        var copyAuthor = ""
        if (
            !this.author?.name.isNullOrEmpty()
            && this.author?.name != StringUtils.getString(R.string.nameless)
        ) copyAuthor += this.author?.name.orEmpty()
        var copyReference = ""
        if (!reference?.name.isNullOrEmpty()) copyReference += reference?.name.orEmpty()

        author = when {
            copyAuthor.isNotEmpty() && copyReference.isNotEmpty() -> String.format("%s %s", copyAuthor, copyReference)
            copyAuthor.isNotEmpty() -> copyAuthor
            copyReference.isNotEmpty() -> copyReference
            else -> ""
        }

        return author
    }

}
