/*
 * Groups tasks parsed by Gson into daily and newbie lists, either of which stays null when its key
 * is absent.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class TasksBean {

    @SerializedName("daily")
    @Expose
    var daily: List<TaskBean>? = null
    @SerializedName("newbie")
    @Expose
    var newbie: List<TaskBean>? = null
}
