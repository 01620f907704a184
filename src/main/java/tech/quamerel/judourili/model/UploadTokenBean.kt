/*
 * Each of the five nullable strings corresponds by name to an argument of UploadService.upload; a
 * key missing from the reply leaves its field null.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * OSS post policy for one upload: the file is posted to host under key.
 */
@Keep
class UploadTokenBean {

    @Expose
    @SerializedName("host")
    var host: String? = null

    @Expose
    @SerializedName("key")
    var key: String? = null

    @Expose
    @SerializedName("accessid")
    var accessid: String? = null

    @Expose
    @SerializedName("policy")
    var policy: String? = null

    @Expose
    @SerializedName("signature")
    var signature: String? = null
}
