/*
 * Carries the text and metadata being shared and lets Android pass it between components as a
 * Parcelable. writeToParcel stores the fields in a fixed order and createFromParcel reads them
 * back in exactly that order, so adding or moving a field means changing both.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class ShareSourceBean : Parcelable {
    var sourceType: Int? = null

    var authorName: String? = null

    var authorCover: String? = null

    var dynasty: String? = null

    var referenceName: String? = null

    var referenceCover: String? = null

    var title: String? = null

    var content: String? = null

    var shareUrl: String? = null

    var contentAlignment: Int? = null

    var pictures: List<PictureBean>? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // Nulls are written as 0, so a missing sourceType comes back as 0 (SHARE_SOURCE_SENTENCE).
        // A missing contentAlignment comes back as 0 (left), which bypasses setShareSource's
        // centred fallback for poems.
        dest?.writeInt(sourceType ?: 0)
        dest?.writeString(authorName)
        dest?.writeString(authorCover)
        dest?.writeString(dynasty)
        dest?.writeString(referenceName)
        dest?.writeString(referenceCover)
        dest?.writeString(title)
        dest?.writeString(content)
        dest?.writeString(shareUrl)
        dest?.writeInt(contentAlignment ?: 0)
        dest?.writeList(pictures)
    }

    companion object CREATOR:Parcelable.Creator<ShareSourceBean> {
        override fun createFromParcel(source: Parcel?): ShareSourceBean {
            val obj = ShareSourceBean()
            obj.sourceType = source?.readInt()
            obj.authorName = source?.readString()
            obj.authorCover = source?.readString()
            obj.dynasty = source?.readString()
            obj.referenceName = source?.readString()
            obj.referenceCover = source?.readString()
            obj.title = source?.readString()
            obj.content = source?.readString()
            obj.shareUrl = source?.readString()
            obj.contentAlignment = source?.readInt()
            // pictures is always rebuilt as a non-null ArrayList filled from the parcel, using
            // PictureBean's class loader.
            obj.pictures = ArrayList<PictureBean>().apply {
                source?.readList(this, PictureBean::class.java.classLoader)
            }
            return obj
        }

        /**
         * Required by the Parcelable.Creator contract; returns an array of nulls of the requested
         * length.
         */
        override fun newArray(size: Int): Array<out ShareSourceBean?> {
            return arrayOfNulls(size)
        }
    }
}
