/*
 * Holds a widget theme: the same background fields as the background bean plus a text color, all
 * nullable strings mapped from JSON keys. It travels through an Android Parcel as seven strings.
 * writeToParcel and CREATOR.createFromParcel must list the fields in the same order, since Parcel
 * reads are positional and a mismatch would shift values into the wrong fields.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class WidgetThemeBean : Parcelable {

    @Expose
    @SerializedName("background_type")
    var backgroundType: String? = null

    @Expose
    @SerializedName("background_image_url")
    var backgroundImageUrl: String? = null

    @Expose
    @SerializedName("background_color")
    var backgroundColor: String? = null

    @Expose
    @SerializedName("gradient_direction")
    var gradientDirection: String? = null

    @Expose
    @SerializedName("gradient_from_color")
    var gradientFromColor: String? = null

    @Expose
    @SerializedName("gradient_to_color")
    var gradientToColor: String? = null

    /**
     * Only this field is added on top of the background fields, and it is written last.
     */
    @Expose
    @SerializedName("text_color")
    var textColor: String? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the background fields first and textColor last. A null parcel writes nothing.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(backgroundType)
        parcel?.writeString(backgroundImageUrl)
        parcel?.writeString(backgroundColor)
        parcel?.writeString(gradientDirection)
        parcel?.writeString(gradientFromColor)
        parcel?.writeString(gradientToColor)
        parcel?.writeString(textColor)
    }

    companion object CREATOR : Parcelable.Creator<WidgetThemeBean> {
        /**
         * Mirrors the write order exactly. If parcel is null, all seven fields of the new bean
         * stay null.
         */
        override fun createFromParcel(parcel: Parcel?): WidgetThemeBean {
            val backgroundBean = WidgetThemeBean()
            backgroundBean.backgroundType = parcel?.readString()
            backgroundBean.backgroundImageUrl = parcel?.readString()
            backgroundBean.backgroundColor = parcel?.readString()
            backgroundBean.gradientDirection = parcel?.readString()
            backgroundBean.gradientFromColor = parcel?.readString()
            backgroundBean.gradientToColor = parcel?.readString()
            backgroundBean.textColor = parcel?.readString()
            return backgroundBean
        }

        override fun newArray(size: Int): Array<WidgetThemeBean?> {
            return arrayOfNulls(size)
        }
    }
}
