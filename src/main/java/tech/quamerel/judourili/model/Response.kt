/*
 * Wraps one page of list results parsed from JSON, together with its paging info.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class Response<T> {
    @SerializedName("data")
    @Expose
    var data: List<T>? = null

    @SerializedName("page")
    @Expose
    var pageBean: PageBean? = null

    var isCache = false

    fun hasMore(): Boolean {
        // A full page means more may follow. With perPage missing, 20 items gives true and 19
        // gives false. Null data gives false.
        return !(data == null || data!!.size < (pageBean?.perPage ?: 20))
    }

    fun isFirstPage(): Boolean {
        return (pageBean?.current ?: 1) == 1
    }
}
