/*
 * Glide Key built from two keys; equality, hashing and the disk digest all use both, in the same
 * order.
 */
package cache

import com.bumptech.glide.load.Key
import java.security.MessageDigest

/**
 * The key Glide's disk cache files original (source) data under: the source key followed by the
 * signature. Glide's own class is not public, so this one lets the app look up cached files.
 */
class DataCacheKey(private val sourceKey: Key, private val signature: Key) : Key {

    override fun equals(other: Any?): Boolean {
        return other is DataCacheKey && sourceKey == other.sourceKey && signature == other.signature
    }

    override fun hashCode(): Int {
        return 31 * sourceKey.hashCode() + signature.hashCode()
    }

    /**
     * Source key first, then signature: swapping them changes the digest, so cached file names
     * would no longer match.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        sourceKey.updateDiskCacheKey(messageDigest)
        signature.updateDiskCacheKey(messageDigest)
    }
}
