/*
 * Models a sentence from JSON whose content may arrive encrypted. handleData() must run after
 * parsing to replace content with the result of AppUtils.decrypt, keyed by signature. Only content
 * survives parcelling.
 */
package tech.quamerel.judourili.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import tech.quamerel.judourili.util.AppUtils

@Keep
class Sentence : Parcelable {

    @SerializedName("content")
    @Expose
    var content: String? = null

    @SerializedName("source")
    @Expose
    var source: String? = null

    @SerializedName("prefix")
    @Expose
    var prefix: String? = null

    @SerializedName("signature")
    @Expose
    var signature: String? = null

    @SerializedName("i_s_e")
    @Expose
    var isEncrypt: Boolean? = null

    @SerializedName("scheme_url")
    @Expose
    var schemeUrl: String? = null

    private fun decryptContent() {
        // Decrypts only when the i_s_e flag is exactly true; null or false leaves content as it
        // arrived. The flag is not cleared, so each call decrypts content again.
        if (isEncrypt != true) {
            return
        }
        content = AppUtils.decrypt(content, signature)
    }

    fun handleData(): Sentence {
        decryptContent()
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only content is parcelled, so the other fields arrive null. If handleData() has not run, the
     * still-encrypted text is what gets sent.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(content)
    }

    class SentenceCreator : Parcelable.Creator<Sentence> {
        override fun createFromParcel(source: Parcel?): Sentence {
            return Sentence().apply {
                content = source?.readString()
            }
        }

        override fun newArray(size: Int): Array<Sentence?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = SentenceCreator()
    }
}
