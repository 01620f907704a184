/*
 * Carries a title and date pair that Gson parses from JSON and that moves between Android
 * components as a Parcelable. writeToParcel and createFromParcel handle the two strings in the
 * same order, title then date. Changing the order on only one side would swap the two fields. A
 * null parcel yields an instance with both fields null.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class RecommendDateBean : Parcelable {
    @Expose
    @SerializedName("title")
    var title: String? = null

    @Expose
    @SerializedName("date")
    var date: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(title)
        parcel?.writeString(date)
    }

    companion object CREATOR : Parcelable.Creator<RecommendDateBean> {
        override fun createFromParcel(parcel: Parcel?): RecommendDateBean {
            val recommendDateBean = RecommendDateBean()
            recommendDateBean.title = parcel?.readString()
            recommendDateBean.date = parcel?.readString()
            return recommendDateBean
        }

        override fun newArray(size: Int): Array<RecommendDateBean?> {
            return arrayOfNulls(size)
        }
    }
}
