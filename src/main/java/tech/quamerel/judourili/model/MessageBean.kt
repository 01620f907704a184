/*
 * Holds one message parsed by Gson, with an announcement, a notifiable item and a sender nested
 * inside it. handleData must run after parsing to prepare those nested beans and the display time.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import tech.quamerel.judourili.util.DateUtil

@Keep
class MessageBean {
    @Expose
    @SerializedName("announcement")
    var announcement: AnnouncementBean? = null

    @Expose
    @SerializedName("is_read")
    var isRead: Boolean? = null

    @Expose
    @SerializedName("created_at")
    var createdAt: Long? = null

    @Expose
    @SerializedName("notifiable")
    var notifiable: NotifiableBean? = null

    @Expose
    @SerializedName("notify_message")
    var notifyMessage: String? = null

    @Expose
    @SerializedName("sender")
    var sender: UserBean? = null

    @Expose
    @SerializedName("id")
    var id: Long? = null

    /**
     * These three fields carry no Gson annotations, and only timeString is set here, by
     * handleData.
     */
    var cateType: Int = 0
    var timeString: String = ""
    var firstItem: Boolean = false

    /**
     * Returns this, so the call can be chained, for example inside a map over a parsed list.
     */
    fun handleData(): MessageBean {
        announcement?.handleData()
        notifiable?.handleData()
        sender?.handleData()
        timeString = DateUtil.formatTime(createdAt, true)
        return this
    }
}
