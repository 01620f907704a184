/*
 * Holds one collection record as read from JSON through Gson, and can be passed between Android
 * components as a Parcelable. handleData derives the display label cateName from the raw category
 * code and returns the same object, so it can be chained after parsing. writeToParcel and
 * createFromParcel must read and write the same fields in the same order. A round trip turns a
 * null id or collectableCount into 0 and a null flag into false. firstItem and headerHeight are
 * not parcelled.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.blankj.utilcode.util.StringUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import tech.quamerel.judourili.R

@Keep
class CollectionBean : Parcelable {
    @Expose
    @SerializedName("id")
    var id: Long? = null
    @Expose
    @SerializedName("name")
    var name: String? = null
    @Expose
    @SerializedName("description")
    var description: String? = null
    @Expose
    @SerializedName("category")
    var category: String? = null
    @Expose
    @SerializedName("cover_url")
    var coverUrl: String? = null
    @Expose
    @SerializedName("is_private")
    var isPrivate: Boolean? = null
    @Expose
    @SerializedName("is_default")
    var isDefault: Boolean? = null
    @Expose
    @SerializedName("collectable_count")
    var collectableCount: Int? = null
    @Expose
    @SerializedName("is_collected")
    var isCollected: Boolean? = null

    @Expose
    @SerializedName("is_self")
    var isSelf: Boolean? = null

    /**
     * This is set only by handleData and not from JSON. It stays empty until then, and also for an
     * unrecognised or null category.
     */
    var cateName: String = ""

    /**
     * Neither this field nor headerHeight is written to the parcel, so after a round trip they
     * come back as false and 0.
     */
    var firstItem: Boolean = false
    var headerHeight: Int = 0

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Looks up the category code in the string resources. For example, "poem" yields the text of
     * R.string.poem, while "video" or null yields "".
     */
    fun handleData(): CollectionBean {
        cateName = when (category) {
            "buzzword" -> StringUtils.getString(R.string.buzzword)

            "poem" -> StringUtils.getString(R.string.poem)

            "post" -> StringUtils.getString(R.string.post)

            "comment" -> StringUtils.getString(R.string.comment)

            "sentence" -> StringUtils.getString(R.string.sentence)

            else -> ""
        }
        return this
    }

    /**
     * Booleans are stored as 1 or 0, so a null flag and false become the same value. A null id or
     * count is written as 0.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id?: 0L)
        parcel?.writeString(name)
        parcel?.writeString(description)
        parcel?.writeString(category)
        parcel?.writeString(coverUrl)
        parcel?.writeInt(if (isPrivate == true) 1 else 0)
        parcel?.writeInt(if (isDefault == true) 1 else 0)
        parcel?.writeInt(collectableCount?: 0)
        parcel?.writeInt(if (isCollected == true) 1 else 0)
        parcel?.writeInt(if (isSelf == true) 1 else 0)
        parcel?.writeString(cateName)
    }

    companion object CREATOR : Parcelable.Creator<CollectionBean> {

        /**
         * With a null parcel, the nullable fields stay null, the four flags become false (null ==
         * 1 is false), and cateName becomes "".
         */
        override fun createFromParcel(parcel: Parcel?): CollectionBean {
            val bean = CollectionBean()
            bean.id = parcel?.readLong()
            bean.name = parcel?.readString()
            bean.description = parcel?.readString()
            bean.category = parcel?.readString()
            bean.coverUrl = parcel?.readString()
            bean.isPrivate = parcel?.readInt() == 1
            bean.isDefault = parcel?.readInt() == 1
            bean.collectableCount = parcel?.readInt()
            bean.isCollected = parcel?.readInt() == 1
            bean.isSelf = parcel?.readInt() == 1
            bean.cateName = parcel?.readString() ?: ""
            return bean
        }

        override fun newArray(size: Int): Array<CollectionBean?> {
            return arrayOfNulls(size)
        }
    }

}
