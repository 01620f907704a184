/*
 * Describes one credits change parsed from amount, created_at and name; handleData must run after
 * parsing to fill timeString for display.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import tech.quamerel.judourili.util.DateUtil

/**
 * 积分详情实体类
 */
@Keep
class CreditsDetailBean {

    /**
     * Set locally, not read from JSON.
     */
    var firstItem: Boolean = false
    var timeString = ""

    @Expose
    @SerializedName("amount")
    var amount: Int? = null
    @Expose
    @SerializedName("created_at")
    var createdAt: Long? = null
    @Expose
    @SerializedName("name")
    var name: String? = null

    /**
     * Formats createdAt with DateUtil's second argument set to true and returns this so the call
     * can be chained.
     */
    fun handleData() : CreditsDetailBean {
        this.timeString = DateUtil.formatTime(this.createdAt, true)

        return this@CreditsDetailBean
    }
}
