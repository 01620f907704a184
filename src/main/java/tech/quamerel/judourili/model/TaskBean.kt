/*
 * Holds one task as parsed by Gson, with its reward amount, done flag and button text. It also has
 * a lastItem flag that no JSON key fills.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class TaskBean {

    @SerializedName("id")
    @Expose
    var id: Int? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("description")
    @Expose
    var description: String? = null
    @SerializedName("rule")
    @Expose
    var rule: String? = null
    @SerializedName("amount")
    @Expose
    var amount: Int? = null
    @SerializedName("is_done")
    @Expose
    var isDone: Boolean? = null
    @SerializedName("btn_name")
    @Expose
    var btnName: String? = null

    var lastItem: Boolean = false

    /**
     * Task ids: 0 is the invalid marker, 1 to 5 are daily tasks, and 6 to 12 are newbie tasks.
     */
    companion object {
        const val TASK_INVALIDE: Int = 0

        const val TASK_DAILY_SIGN: Int = 1
        const val TASK_DAILY_POST: Int = 2
        const val TASK_DAILY_COMMENT: Int = 3
        const val TASK_DAILY_SHARE: Int = 4
        const val TASK_DAILY_WATCH_AD: Int = 5

        const val TASK_NEWBIE_REGISTER: Int = 6
        const val TASK_NEWBIE_WEIBO_FOLLOW: Int = 7
        const val TASK_NEWBIE_WECHAT_FOLLOW: Int = 8
        const val TASK_NEWBIE_FIVE_STAR: Int = 9
        const val TASK_NEWBIE_PHONE_BIND: Int = 10
        const val TASK_NEWBIE_CAMPAIGN: Int = 12
    }
}
