/*
 * Carries widget content that Gson fills from snake_case JSON keys, and passes it between Android
 * components as a Parcelable.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class HonorWidgetBean : Parcelable {
    @Expose
    @SerializedName("update_time")
    var updateTime: Long? = null

    @Expose
    @SerializedName("content")
    var content: String? = null

    @Expose
    @SerializedName("source")
    var source: String? = null

    @Expose
    @SerializedName("scheme_url")
    var schemeUrl: String? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel reads the fields back in this same order, so reordering either side shifts
     * every later value. A null updateTime is written as 0, so it returns as 0, not null.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(updateTime ?: 0)
        parcel?.writeString(content)
        parcel?.writeString(source)
        parcel?.writeString(schemeUrl)
    }

    companion object CREATOR : Parcelable.Creator<HonorWidgetBean> {
        /**
         * A null parcel yields a bean whose fields are all null.
         */
        override fun createFromParcel(parcel: Parcel?): HonorWidgetBean {
            return HonorWidgetBean().apply {
                updateTime = parcel?.readLong()
                content = parcel?.readString()
                source = parcel?.readString()
                schemeUrl = parcel?.readString()
            }
        }

        override fun newArray(size: Int): Array<HonorWidgetBean?> {
            return arrayOfNulls(size)
        }
    }
}
