/*
 * Holds one errata report with its content, state and state description, and can pass through a
 * Parcel as three strings in a fixed order.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 勘误实体类
 */
@Keep
class ErrataBean() : Parcelable {
    var firstItem: Boolean = false

    @Expose
    @SerializedName("content")
    var content: String? = null
    @Expose
    @SerializedName("state")
    var state: String? = null
    @Expose
    @SerializedName("state_desc")
    var stateDesc: String? = null

    companion object CREATOR : Parcelable.Creator<ErrataBean> {
        /**
         * Reads in the same order writeToParcel writes; firstItem is not carried and comes back
         * false.
         */
        override fun createFromParcel(parcel: Parcel?): ErrataBean {
            return ErrataBean().apply {
                content = parcel?.readString()
                state = parcel?.readString()
                stateDesc = parcel?.readString()
            }
        }

        override fun newArray(size: Int): Array<ErrataBean?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // Nulls are written as empty strings, so a null field reads back as "" rather than null.
        parcel?.writeString(content ?: "")
        parcel?.writeString(state ?: "")
        parcel?.writeString(stateDesc ?: "")
    }
}
