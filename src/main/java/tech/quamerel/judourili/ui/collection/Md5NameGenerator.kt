package tech.quamerel.judourili.ui.collection

import java.math.BigInteger
import java.security.MessageDigest
import top.zibin.luban.OnRenameListener

// Names the compressed file after the base-32 MD5 of the source path
object Md5NameGenerator : OnRenameListener {
    /**
     * A null path gives an empty name.
     */
    override fun rename(s: String?): String {
        var str = s ?: return ""
        val digest: MessageDigest = MessageDigest.getInstance("MD5")
        digest.update(str.toByteArray())
        val messageDigest: ByteArray = digest.digest()
        // Signum 1 reads the digest as unsigned. Leading zeros are dropped, so names run up to 26
        // base-32 digits, from 128 bits in 5-bit digits.
        val number = BigInteger(1, messageDigest)
        str = number.toString(32)
        return str
    }
}
