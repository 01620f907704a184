/*
 * Describes a scheduled local notification that can be stored with Java serialisation or as Gson
 * JSON under one-letter keys through toTag. Identity, for equality and hashing, rests on
 * notificationId alone.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
class LocalNotification : Serializable {
    companion object
    @SerializedName("d")
    var triggerDelay: Long = 0
    @SerializedName("m")
    var triggerTime: Long = 0
    @SerializedName("f")
    var notificationId: Int = 0
    @SerializedName("c")
    var channelId: String? = null
    @SerializedName("a")
    var activity: String? = null
    @SerializedName("s")
    var smallIcon = 0
    @SerializedName("l")
    var largeIcon = 0
    @SerializedName("t")
    var textTitle: String? = null
    @SerializedName("n")
    var textContent: String? = null
    @SerializedName("i")
    var data: String? = null
    @SerializedName("p")
    var repeatDelay: Long = 0

    /**
     * If the cast fails, as for null or another type, the default identity check of Any decides
     * instead.
     */
    override fun equals(other: Any?): Boolean {
        return try {
            notificationId == (other as LocalNotification).notificationId
        } catch (e: Exception) {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return notificationId
    }

    fun toTag(): String {
        return Gson().toJson(this)
    }

    /**
     * For id 7, title Hi and content Body this gives "7-Hi" on the first line and "Body" on the
     * second.
     */
    override fun toString(): String {
        return "$notificationId-$textTitle\n$textContent"
    }
}
