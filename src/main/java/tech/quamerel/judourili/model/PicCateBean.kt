/*
 * Gson model for a picture category with id and name from JSON.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class PicCateBean {

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    /**
     * Carries no Gson annotations and starts false.
     */
    var selected : Boolean = false

}
