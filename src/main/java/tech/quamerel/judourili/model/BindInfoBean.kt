/*
 * Holds a user's bound phone and social account identifiers read from JSON, and passes the four
 * account fields through a Parcel. The country fields are not parceled and come back null.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class BindInfoBean : Parcelable {

    @Expose
    @SerializedName("country_code")
    var countryCode:String?=null
    @Expose
    @SerializedName("country_number")
    var countryNumber:String?=null
    @Expose
    @SerializedName("phone")
    var phone:String?=null
    @Expose
    @SerializedName("qq")
    var qq:String?=null
    @Expose
    @SerializedName("wb")
    var wb:String?=null
    @Expose
    @SerializedName("wx")
    var wx:String?=null

    /**
     * True only when more than one of the four accounts is non-empty. For example, phone and wx
     * set gives a count of 2 and returns true, while phone alone returns false.
     */
    fun checkShouldUnbind(): Boolean {
        val list = listOf(
            phone,
            qq,
            wb,
            wx,
        )
        return list.count { !it.isNullOrEmpty() } > 1
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nulls are written as empty strings, so they read back as empty. checkShouldUnbind treats
     * both the same way. The four reads in CREATOR must keep this order.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(phone.orEmpty())
        dest?.writeString(qq.orEmpty())
        dest?.writeString(wb.orEmpty())
        dest?.writeString(wx.orEmpty())
    }

    companion object CREATOR : Parcelable.Creator<BindInfoBean> {
        override fun createFromParcel(parcel: Parcel?): BindInfoBean {
            return BindInfoBean().apply {
                phone=parcel?.readString()
                qq=parcel?.readString()
                wb=parcel?.readString()
                wx=parcel?.readString()
            }
        }

        override fun newArray(size: Int): Array<BindInfoBean?> {
            return arrayOfNulls(size)
        }
    }
}
