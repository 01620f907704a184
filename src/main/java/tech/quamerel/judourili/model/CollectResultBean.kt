/*
 * Gson model of a collect response: an ok flag, the affected collection, and the collected state,
 * each null when absent.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class CollectResultBean {

    @SerializedName("ok")
    @Expose
    var ok: Boolean? = null

    @SerializedName("collection")
    @Expose
    var collection: CollectionBean? = null

    @SerializedName("is_collected")
    @Expose
    var isCollected: Boolean? = null
}
