/*
 * Holds one tag as parsed by Gson and passes it between Android components as a Parcelable. The
 * parcel writes id, cover, name and schemeUrl and reads them back in that same order; smallCover
 * is parsed from JSON but is not part of the parcel.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class TagBean : Parcelable {

    @SerializedName("id")
    @Expose
    var id: Long? = null
    @SerializedName("cover_url")
    @Expose
    var cover: String? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("featured_cover_url")
    @Expose
    var smallCover: String? = null
    @SerializedName("scheme_url")
    @Expose
    var schemeUrl: String? = null

    companion object CREATOR : Parcelable.Creator<TagBean> {

        const val TAG_SCREENSHOT_ID: Long = 831 //截屏小工具ID

        override fun createFromParcel(parcel: Parcel?): TagBean {
            val tagBean = TagBean()
            // A null id is written as 0, so it reads back as 0 rather than null.
            tagBean.id = parcel?.readLong()
            tagBean.cover = parcel?.readString()
            tagBean.name = parcel?.readString()
            tagBean.schemeUrl = parcel?.readString()
            return tagBean
        }

        override fun newArray(size: Int): Array<TagBean?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any change to this order must be mirrored in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id ?: 0L)
        parcel?.writeString(cover)
        parcel?.writeString(name)
        parcel?.writeString(schemeUrl)
    }

}
