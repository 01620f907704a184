/*
 * Small helpers for requests and the device: version and device values, the request timestamp and
 * signature, decryption of marked content, the clipboard and the cache path.
 */
package tech.quamerel.judourili.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AppUtils {

    fun getVersionCode(): Int = com.blankj.utilcode.util.AppUtils.getAppVersionCode()

    fun getVersionName(): String = com.blankj.utilcode.util.AppUtils.getAppVersionName()

    /**
     * Passes through UserSessionUtil and may return null.
     */
    fun getDeviceId(): String? = UserSessionUtil.getDeviceId()

    /**
     * Seconds since the epoch, as the request timestamp.
     */
    fun getUnixTimeNow(): String = (System.currentTimeMillis() / 1000).toString()

    /**
     * The request signature: the parameters sorted by name, joined as "name=value" pairs with "&"
     * (values as sent, not URL-encoded), the key appended, then MD5 as 32 lowercase hex digits.
     * For {b=2, a=1} and key K this is md5("a=1&b=2K").
     */
    fun signParams(key: String, params: Map<String, String>): String {
        // toSortedMap orders keys by natural String order, which is case-sensitive, so "B" sorts
        // before "a". An empty map signs the key alone.
        val text = params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" } + key
        // Each digest byte becomes two hex digits; %02x prints a negative Byte as its unsigned
        // value, so -1 gives "ff".
        return MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format(Locale.US, "%02x", it) }
    }

    /**
     * Content the server marks with "i_s_e":true arrives as Base64 of AES/ECB/PKCS5Padding
     * ciphertext; the key is the 32 UTF-8 bytes of the reply's signature (AES-256).
     */
    fun decrypt(content: String?, signature: String?): String? {
        // A null content or signature returns content unchanged, so a reply without a signature
        // yields the still-encoded text.
        if (content == null || signature == null) return content
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The key is the signature's UTF-8 bytes; for AES only 16, 24 or 32 bytes are accepted,
        // and any other length makes init throw.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(signature.toByteArray(Charsets.UTF_8), "AES"))
        // Malformed Base64, a wrong key or bad padding throws here, and nothing in this method
        // catches it.
        return String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), Charsets.UTF_8)
    }

    fun copyToClipboard(context: Context, label: String, text: String) {
        // setPrimaryClip replaces whatever was on the clipboard before.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /**
     * Where compressed images are written before upload.
     */
    fun getCacheDirPath(context: Context): String = context.cacheDir.absolutePath
}
