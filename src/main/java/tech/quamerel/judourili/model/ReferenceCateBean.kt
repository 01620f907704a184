/*
 * Holds a reference category's name, value and icon. Gson fills them from the matching JSON keys.
 * To parcel the object, the three strings are written in a fixed order, and
 * ReferenceCateBeanCreator reads them back in that same order.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class ReferenceCateBean : Parcelable {

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("value")
    @Expose
    var value: String? = null

    @SerializedName("icon")
    @Expose
    var icon: String? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order name, value, icon must match createFromParcel, or the fields come back swapped.
     * Null strings come back as null.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(name)
        dest?.writeString(value)
        dest?.writeString(icon)
    }

    class ReferenceCateBeanCreator : Parcelable.Creator<ReferenceCateBean> {
        override fun createFromParcel(source: Parcel?): ReferenceCateBean {
            return ReferenceCateBean().apply {
                name = source?.readString()
                value = source?.readString()
                icon = source?.readString()
            }
        }

        override fun newArray(size: Int): Array<ReferenceCateBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR = ReferenceCateBeanCreator()
    }
}
