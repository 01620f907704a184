/*
 * Carries a single text color from the JSON key text_color and parcels it as one string.
 * createFromParcel reads that string back, and a null parcel yields a bean whose textColor is
 * null.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class WidgetColorBean : Parcelable {
    @Expose
    @SerializedName("text_color")
    var textColor: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(textColor)
    }

    companion object CREATOR : Parcelable.Creator<WidgetColorBean> {
        override fun createFromParcel(parcel: Parcel?): WidgetColorBean {
            val colorBean = WidgetColorBean()
            colorBean.textColor = parcel?.readString()
            return colorBean
        }

        override fun newArray(size: Int): Array<WidgetColorBean?> {
            return arrayOfNulls(size)
        }
    }
}
