/*
 * Gson model for a downloadable font, plus local selection and download state. handleData runs
 * after parsing: it fills cover from the "cover" field when cover_url is empty, then calls
 * checkDownloadState. That method derives downloadState from FontUtil's task for the url and from
 * whether fileName exists locally.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import tech.quamerel.judourili.util.FontUtil

@Keep
class FontBean {
    companion object {
        const val FONT_NOT_DOWNLOAD = 0
        const val FONT_DOWNLOADED = 1
        const val FONT_DOWNLOADING = 2
    }

    @Expose
    @SerializedName("id")
    var id: Long? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("category")
    var category: String? = null

    @Expose
    @SerializedName("unit_id")
    var unitId: String? = null

    @Expose
    @SerializedName("filename")
    var fileName: String? = null

    @Expose
    @SerializedName("cover_url")
    var cover: String? = null

    @Expose
    @SerializedName("cover")
    private var old_cover: String? = null

    @Expose
    @SerializedName("url")
    var url: String? = null

    @Expose
    @SerializedName("preview")
    var preview: String? = null  //预览字体Url

    @Expose
    @SerializedName("price")
    var price: String? = null

    @Expose
    @SerializedName("size")
    var size: String? = null

    @Expose
    @SerializedName("is_downloadable")
    var isDownloadable: Boolean? = null

    var selected: Boolean = false

    /**
     * Holds one of the FONT_ constants; it stays FONT_NOT_DOWNLOAD until checkDownloadState runs.
     */
    var downloadState = FONT_NOT_DOWNLOAD

    @Transient
    var downloadTask: FontUtil.DownloadTask? = null

    fun checkDownloadState() {
        // An id of 0 or an empty url both count as downloaded, and no file is checked.
        if (id == 0L) {
            downloadState = FONT_DOWNLOADED
            return
        }
        // The local copy lets the compiler smart-cast url to non-null.
        val url = url
        if (url.isNullOrEmpty()) {
            downloadState = FONT_DOWNLOADED
        } else {
            downloadTask = FontUtil.getInstance().getTask(url)
            // A started task takes precedence over the file check; a null fileName is passed as an
            // empty string.
            downloadState = if (downloadTask != null && downloadTask!!.isStarted()) {
                FONT_DOWNLOADING
            } else {
                if (FontUtil.fileExists(fileName
                                ?: "")) FONT_DOWNLOADED else FONT_NOT_DOWNLOAD
            }
        }
    }

    fun handleData(): FontBean {
        if (cover.isNullOrEmpty()) {
            if (!old_cover.isNullOrEmpty()) {
                cover = old_cover
            }
        }
        checkDownloadState()
        return this
    }
}
