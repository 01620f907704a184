/*
 * Holds a points total read by Gson from the points field, null until parsed.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 积分实体类
 */
@Keep
class CreditsBean {

    @Expose
    @SerializedName("points")
    var points: Int? = null
}
