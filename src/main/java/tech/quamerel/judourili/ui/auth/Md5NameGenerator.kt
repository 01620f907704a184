/*
 * Names compressed images by hashing the source path with MD5 and writing the digest as an
 * unsigned base-32 number; a null path gives an empty name.
 */
package tech.quamerel.judourili.ui.auth

import java.math.BigInteger
import java.security.MessageDigest
import top.zibin.luban.OnRenameListener

internal object Md5NameGenerator : OnRenameListener {
    override fun rename(path: String?): String {
        if (path == null) {
            return ""
        }
        val md5 = MessageDigest.getInstance("MD5")
        md5.update(path.toByteArray())
        return BigInteger(1, md5.digest()).toString(32)
    }
}
