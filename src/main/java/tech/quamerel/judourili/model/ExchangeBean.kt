/*
 * Gson model for an exchange item. handleData runs after parsing: it fills cover from the field
 * serialized as "cover" when cover_url is empty, and it derives type from kind.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class ExchangeBean {
    companion object {
        const val TASK_VIRTUAL_TYPE = 0
        const val TASK_HYPOSTATIC_TYPE = 1
    }

    @Expose
    @SerializedName("id")
    var id: Long? = null

    @Expose
    @SerializedName("cover_url")
    var cover: String? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    /**
     * Read only by handleData, as the fallback for an empty cover.
     */
    @Expose
    @SerializedName("cover")
    private var old_cover: String? = null

    @Expose
    @SerializedName("kind")
    //类型
    var kind: String? = null

    @Expose
    @SerializedName("amount")
    var amount: Int? = null

    var type: Int = 0

    var isMore: Boolean = false

    fun handleData(): ExchangeBean {
        if (cover.isNullOrEmpty()) {
            if (!old_cover.isNullOrEmpty()) {
                cover = old_cover
            }
        }
        // Only the exact string "hypostatic" gives TASK_HYPOSTATIC_TYPE; null or any other kind
        // gives TASK_VIRTUAL_TYPE.
        type = if (kind == "hypostatic") TASK_HYPOSTATIC_TYPE else TASK_VIRTUAL_TYPE
        return this
    }

}
