/*
 * Gson target for the JSON in an error response, holding code and msg; each getter returns null
 * when its key is absent.
 */
package tech.quamerel.judourili.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ErrorBody {
    @SerializedName("code")
    @Expose
    private val code: Int? = null

    @SerializedName("msg")
    @Expose
    private val msg: String? = null

    fun getCode() : Int? {
        return code
    }

    fun getMsg() : String? {
        return msg
    }
}
