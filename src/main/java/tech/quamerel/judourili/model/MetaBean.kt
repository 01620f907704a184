/*
 * Gson model with one nullable string mapped from JSON key "from".
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class MetaBean {

    @SerializedName("from")
    @Expose
    var from: String? = null

}
