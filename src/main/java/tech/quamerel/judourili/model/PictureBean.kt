package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class PictureBean : Parcelable {

    @SerializedName("id")
    @Expose
    var id: Long? = null

    @SerializedName("copyright")
    @Expose
    var copyright: String? = null

    @SerializedName("url")
    @Expose
    var url: String? = null

    @SerializedName("color")
    @Expose
    var color: String? = null

    /**
     * Has no Gson mapping name.
     */
    var raw: String? = null

    var selected : Boolean = false

    var dataType : Int = PIC_DATA_TYPE_NET

    constructor()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // Nulls are written as 0 or an empty string, so a round trip turns a null id into 0 and
        // null strings into empty ones.
        parcel?.writeLong(id ?: 0)
        parcel?.writeString(copyright ?: "")
        parcel?.writeString(url ?: "")
        parcel?.writeString(color ?: "")
    }

    companion object CREATOR : Parcelable.Creator<PictureBean> {

        const val PIC_DATA_TYPE_NET = 0
        const val PIC_DATA_TYPE_ALBUM = 1
        const val PIC_DATA_TYPE_RANDOM = 2

        /**
         * Reads fields in the exact order writeToParcel wrote them.
         */
        override fun createFromParcel(parcel: Parcel?): PictureBean {
            val bean = PictureBean()
            bean.id = parcel?.readLong()
            bean.copyright = parcel?.readString()
            bean.url = parcel?.readString()
            bean.color = parcel?.readString()
            return bean
        }

        override fun newArray(size: Int): Array<PictureBean?> {
            return arrayOfNulls(size)
        }
    }

}
