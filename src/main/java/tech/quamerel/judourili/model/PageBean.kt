/*
 * Gson model for paging values current and per_page, both nullable Ints staying null if absent.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class PageBean {

    @SerializedName("current")
    @Expose
    var current: Int? = null

    @SerializedName("per_page")
    @Expose
    var perPage: Int? = null

}
