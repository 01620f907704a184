/*
 * Gson-mapped response holding only the message text from the msg key.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class BlankBean {

    @Expose
    @SerializedName("msg")
    var message: String?=null
}
