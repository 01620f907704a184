/*
 * Holds one widget background as nullable strings read from the JSON keys named in its
 * annotations: a background type, an image URL, a solid color, and a gradient direction with its
 * start and end colors. It can be passed through an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order, because Parcel reads strings back by
 * position.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class WidgetBackgroundBean : Parcelable {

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

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the six strings in a fixed order. A new field must go at the same position here and
     * in createFromParcel. A null parcel writes nothing.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(backgroundType)
        parcel?.writeString(backgroundImageUrl)
        parcel?.writeString(backgroundColor)
        parcel?.writeString(gradientDirection)
        parcel?.writeString(gradientFromColor)
        parcel?.writeString(gradientToColor)
    }

    companion object CREATOR : Parcelable.Creator<WidgetBackgroundBean> {
        /**
         * Reads the strings back in the order writeToParcel wrote them. If parcel is null, every
         * field of the returned bean stays null.
         */
        override fun createFromParcel(parcel: Parcel?): WidgetBackgroundBean {
            val backgroundBean = WidgetBackgroundBean()
            backgroundBean.backgroundType = parcel?.readString()
            backgroundBean.backgroundImageUrl = parcel?.readString()
            backgroundBean.backgroundColor = parcel?.readString()
            backgroundBean.gradientDirection = parcel?.readString()
            backgroundBean.gradientFromColor = parcel?.readString()
            backgroundBean.gradientToColor = parcel?.readString()
            return backgroundBean
        }

        override fun newArray(size: Int): Array<WidgetBackgroundBean?> {
            return arrayOfNulls(size)
        }
    }
}
