/*
 * Measures and clears the app's caches and looks up images in them: the internal cache directory,
 * an Images/tmp folder in external files on Android 10 (Q) and later, and Glide's disk cache. The
 * size and clear methods walk the same two locations, so a size shown before clearing covers what
 * clearAppCache deletes. getCachedImageFile rebuilds Glide's data-cache key for a URL and reads it
 * from a DiskLruCache opened on cacheDir/image_cache.
 */
package tech.quamerel.judourili.util

import android.content.Context
import android.os.Build
import android.os.Looper
import cache.DataCacheKey
import com.bumptech.glide.Glide
import com.bumptech.glide.disklrucache.DiskLruCache
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.signature.EmptySignature
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import tech.quamerel.judourili.app.BaseApplication

class CacheUtil {

    companion object {

        /**
         * Deletes children depth-first, then deletes the path itself when deleteSelf is set and it
         * is a file or an emptied directory; a directory that still holds entries is kept. Returns
         * true unless an exception was thrown, which is printed and turned into false, so files
         * that could not be deleted do not change the result.
         */
        private fun deleteRecursive(path: String, deleteSelf: Boolean): Boolean {
            try {
                val file = File(path)
                if (file.isDirectory) {
                    for (f in file.listFiles()) {
                        deleteRecursive(f.absolutePath, true)
                    }
                }
                if (deleteSelf) {
                    if (!file.isDirectory) {
                        file.delete()
                    } else if (file.listFiles().size == 0) {
                        file.delete()
                    }
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }

        /**
         * Sums file lengths recursively; an exception stops the scan at that level, and the bytes
         * counted so far are returned.
         */
        private fun getFolderSize(file: File): Long {
            var size: Long = 0
            try {
                val fileList = file.listFiles()
                for (i in fileList.indices) {
                    if (fileList[i].isDirectory) {
                        size = size + getFolderSize(fileList[i])
                    } else {
                        size += fileList[i].length()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return size
        }

        /**
         * Picks the largest unit whose value is at least 1, with one decimal place rounded half up
         * (mode 4). Zero gives an empty string, and values under 1024 keep the raw double: 512.0
         * becomes 512.0B, 1536.0 becomes 1.5KB and 3145728.0 becomes 3.0MB.
         */
        private fun formatSize(s: Double): String {
            val kb = s / 1024
            if (kb == 0.0) {
                return ""
            }

            if (kb < 1) {
                return "$s" + "B"
            }

            val mb = kb / 1024
            if (mb < 1) {
                val kbDecimal = BigDecimal(kb.toString())
                return kbDecimal.setScale(1, 4).toPlainString() + "KB"
            } else {
                val gb = mb / 1024
                if (gb < 1) {
                    val mbDecimal = BigDecimal(mb.toString())
                    return mbDecimal.setScale(1, 4).toPlainString() + "MB"
                } else {
                    val tb = gb / 1024
                    if (tb < 1) {
                        val gbDecimal = BigDecimal(gb.toString())
                        return gbDecimal.setScale(1, 4).toPlainString() + "GB"
                    } else {
                        val tbDecimal = BigDecimal(tb)
                        return tbDecimal.setScale(1, 4).toPlainString() + "TB"
                    }
                }
            }
        }

        fun clearAppCache(context: Context): Boolean {
            val cachePath = String.format("%s", BaseApplication.instance.cacheDir)
            val result: Boolean
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val tmpPath = String.format("%s/%s", context.getExternalFilesDir("Images"), "/tmp/")
                // Both deletions run before their results are combined, so a failure on the cache
                // directory does not skip the tmp folder.
                val cacheCleared = deleteRecursive(cachePath, true)
                val tmpCleared = deleteRecursive(tmpPath, true)
                result = cacheCleared && tmpCleared
            } else {
                result = deleteRecursive(cachePath, true)
            }

            return result
        }

        // Glide's disk cache must be cleared off the main thread
        fun clearGlideCache(): Boolean {
            try {
                // On the main thread the clear is handed to a new thread and true is returned at
                // once, so the result only says that the work was started.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Thread(GlideClearTask).start()
                } else {
                    Glide.get(BaseApplication.instance).clearDiskCache()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            return true
        }

        fun getCachedImageFile(url: String): File? {
            val gUrl = GlideUrl(url)
            // The key pairs the URL with an empty signature and is hashed by SafeKeyGenerator, so
            // only entries stored under that same key are found.
            val key = DataCacheKey(gUrl, EmptySignature.obtain())
            val safeKey = SafeKeyGenerator().getSafeKey(key)

            return try {
                val dirPath = String.format("%s/%s", BaseApplication.instance.cacheDir, "image_cache")
                // Opened with app version 1, one value per entry and a 100,000,000-byte limit; use
                // closes the cache after the lookup, and a miss yields null.
                DiskLruCache.open(File(dirPath), 1, 1, 100000000).use { it.get(safeKey)?.getFile(0) }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Returns an empty string both when the caches are empty and when measuring fails.
         */
        fun getCacheSize(context: Context): String {
            return try {
                val cachePath = String.format("%s", BaseApplication.instance.cacheDir)
                val cacheSize = getFolderSize(File(cachePath)).toDouble()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val tmpPath = String.format("%s/%s", context.getExternalFilesDir("Images"), "/tmp/")
                    formatSize(cacheSize + getFolderSize(File(tmpPath)))
                } else {
                    formatSize(cacheSize)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }

        private object GlideClearTask : Runnable {

            override fun run() {
                Glide.get(BaseApplication.instance).clearDiskCache()
            }
        }
    }
}
