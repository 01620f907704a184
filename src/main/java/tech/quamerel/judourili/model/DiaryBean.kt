/*
 * Models one diary post parsed by Gson, which may be a real post or an ad slot marked by is_ad.
 * After parsing, handleData either picks an ad platform from config and fetches ad content into
 * dspADBean, or builds the display timeString and prepares the user. The post can travel through a
 * Parcel; writeToParcel and createFromParcel must keep the same field order, and only the JSON
 * fields except createdAt, plus timeString, are carried, not the ad fields. The message maps
 * report delete and privacy results keyed by id.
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
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

/**
 * 日志实体类
 */
@Keep
class DiaryBean() : Parcelable {
    /**
     * Copied from config only for ad items, and falls back to 0 when the config or its value is
     * missing.
     */
    var dspType = 0
    var timeString = ""
    var dspADBean: DSPBean? = null // 第三方平台(广点通、穿山甲)获取的广告数据实体

    @Expose
    @SerializedName("is_ad")
    var isAD: Boolean? = null
    @Expose
    @SerializedName("id")
    var id: Long? = null
    @Expose
    @SerializedName("is_private")
    var isPrivate: Boolean? = null
    @Expose
    @SerializedName("is_deleteable")
    var isDeleteable: Boolean? = null
    @Expose
    @SerializedName("is_editable")
    var isEditable: Boolean? = null
    @Expose
    @SerializedName("is_poor")
    var isPoor: Boolean? = null
    @Expose
    @SerializedName("content")
    var content: String? = null
    @Expose
    @SerializedName("pictures")
    var pictures: List<PictureBean>? = null
    @Expose
    @SerializedName("user")
    var user: UserBean? = null
    @Expose
    @SerializedName("created_at")
    var createdAt: Long? = null

    fun handleData(): DiaryBean {
        // Only is_ad exactly true takes the ad path; null or false are handled as a post.
        if (isAD == true) {
            dspType = ConfigUtil.instanceLazy.config?.dspType ?: 0
            getAD()
        } else {
            timeString = DateUtil.formatTime(createdAt, true)
            // Puts the status_post text directly after the formatted time.
            timeString = String.format("%s%s", timeString, StringUtils.getString(R.string.status_post))
            user?.handleData()
        }
        return this@DiaryBean
    }

    /**
     * 获取三方平台的广告信息
     */
    fun getAD() {
        // Users who have bound a phone get no ad fetch, and dspADBean keeps its previous value.
        if (UserSessionUtil.isBindPhone()) return

        // dspType 为 1 时使用穿山甲,其余使用广点通
        val mADUtil = when (dspType) {
            1 -> {
                // The current bean is passed only if it is already a CSJBean, otherwise null; the
                // GDT branch does the same with GDTBean.
                CSJManager.getInstance().fetchAd(DSPBean.DSP_NATIVE_POSITION_FEED, dspADBean as? CSJBean)
            }
            else -> {
                GDTManager.getInstance().fetchBean(DSPBean.DSP_NATIVE_POSITION_FEED, dspADBean as? GDTBean)
            }
        }
        // Replaces the stored ad with whatever the manager returned.
        dspADBean = mADUtil
    }

    /**
     * 获取删除信的消息体
     */
    val deleteHandleMsg: HashMap<String, String> get() {
        val msg = hashMapOf<String, String>()
        // A null id is written as the string "null".
        msg["id"] = "$id"
        msg["type"] = "delete"
        return msg
    }

    /**
     * 获取公开或私密信的消息体
     */
    fun getPrivacyHandleMsg(isSuccess: Boolean) : HashMap<String, String> {
        val msg = hashMapOf<String, String>()
        msg["id"] = "$id"
        // Follows the current isPrivate; null counts as public.
        msg["type"] = if (isPrivate == true) "private" else "public"
        msg["success"] = if (isSuccess) "true" else "false"
        return msg
    }

    companion object CREATOR : Parcelable.Creator<DiaryBean> {

        /**
         * 通过id在列表中获取对象
         */
        fun findById(list: List<Any>?, id: String) : DiaryBean? {
            // Ad items are skipped, and ids are compared as strings, so "42" matches a Long id of
            // 42, while a null id becomes "null".
            val entities = list?.filter {
                (it is DiaryBean) && it.isAD != true && it.id.toString() == id
            }

            // Returns the first match, or null when the list is null or nothing matches.
            return if (entities.isNullOrEmpty()) null else entities.first() as DiaryBean
        }

        override fun createFromParcel(parcel: Parcel?): DiaryBean {
            return DiaryBean().apply {
                // Reads must follow writeToParcel's order exactly; each flag comes back true only
                // for 1, so a null flag written as 0 returns false, not null.
                isAD = parcel?.readInt() == 1
                id = parcel?.readLong()
                isPrivate = parcel?.readInt() == 1
                isDeleteable = parcel?.readInt() == 1
                isEditable = parcel?.readInt() == 1
                isPoor = parcel?.readInt() == 1
                content = parcel?.readString()
                // Pictures come back as a new mutable list filled by readList.
                pictures = mutableListOf<PictureBean>().apply {
                    parcel?.readList(this, PictureBean::class.java.classLoader)
                }
                user = parcel?.readParcelable(UserBean::class.java.classLoader)
                // Restored as written, which keeps the display text even though createdAt is not
                // carried.
                timeString = parcel?.readString() ?: ""
            }
        }

        override fun newArray(size: Int): Array<DiaryBean?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeInt(if (isAD == true) 1 else 0)
        // A null id is written as 0 and reads back as 0.
        parcel?.writeLong(id ?: 0)
        parcel?.writeInt(if (isPrivate == true) 1 else 0)
        parcel?.writeInt(if (isDeleteable == true) 1 else 0)
        parcel?.writeInt(if (isEditable == true) 1 else 0)
        parcel?.writeInt(if (isPoor == true) 1 else 0)
        parcel?.writeString(content)
        parcel?.writeList(pictures)
        parcel?.writeParcelable(user, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        parcel?.writeString(timeString)
    }

    override fun describeContents(): Int {
        return 0
    }
}
