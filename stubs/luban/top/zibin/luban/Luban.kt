// Stand-in for Luban (top.zibin:Luban, not served by any registry): compresses images on a background thread
// (downscale so the long side is at most 1280 px, honour the EXIF rotation, re-encode as JPEG quality 60, or PNG
// when focusAlpha is set and the image has alpha) and reports on the main thread. Files the predicate rejects,
// or not larger than ignoreBy KB, are handed back unchanged.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream

class Luban private constructor() {

    companion object {
        @JvmStatic
        fun with(context: Context): Builder = Builder(context)
    }

    class Builder(context: Context) {
        private val context = context.applicationContext ?: context
        private val files = ArrayList<File?>()
        private var ignoreKb = 100
        private var targetDir: String? = null
        private var focusAlpha = false
        private var predicate: CompressionPredicate? = null
        private var renameListener: OnRenameListener? = null
        private var compressListener: OnCompressListener? = null

        fun load(file: File?): Builder = apply { files.add(file) }
        fun ignoreBy(size: Int): Builder = apply { ignoreKb = size }
        fun setTargetDir(dir: String?): Builder = apply { targetDir = dir }
        fun setFocusAlpha(focus: Boolean): Builder = apply { focusAlpha = focus }
        fun filter(p: CompressionPredicate): Builder = apply { predicate = p }
        fun setRenameListener(l: OnRenameListener): Builder = apply { renameListener = l }
        fun setCompressListener(l: OnCompressListener): Builder = apply { compressListener = l }

        fun launch() {
            val main = Handler(Looper.getMainLooper())
            val listener = compressListener
            // onStart is called once, straight away, on the thread that called launch. The library
            // instead posts an onStart to the main thread from its worker for each queued file.
            listener?.onStart()
            val jobs = ArrayList(files)
            Thread {
                // An empty job list ends after onStart with no further callback, whereas the
                // library reports an empty load through onError.
                for (file in jobs) {
                    try {
                        val result = compress(file!!)
                        main.post { listener?.onSuccess(result) }
                    } catch (e: Throwable) {
                        main.post { listener?.onError(e) }
                    }
                }
            }.start()
        }

        private fun compress(source: File): File {
            val path = source.absolutePath
            if (predicate?.apply(path) == false || source.length() <= ignoreKb * 1024L) return source
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("not an image: $path")
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
            var bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw IllegalArgumentException("cannot decode: $path")
            val matrix = Matrix()
            val longSide = maxOf(bitmap.width, bitmap.height)
            if (longSide > MAX_SIDE) matrix.postScale(MAX_SIDE.toFloat() / longSide, MAX_SIDE.toFloat() / longSide)
            val degrees = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            matrix.postRotate(degrees)
            if (!matrix.isIdentity) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            val png = focusAlpha && bitmap.hasAlpha()
            val dir = File(targetDir ?: File(context.cacheDir, "luban_disk_cache").path)
            dir.mkdirs()
            val name = renameListener?.rename(path)?.takeIf { it.isNotEmpty() }
                ?: (System.currentTimeMillis().toString() + (Math.random() * 1000).toInt() + if (png) ".png" else ".jpg")
            val out = File(dir, name)
            FileOutputStream(out).use {
                bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 60, it)
            }
            bitmap.recycle()
            return out
        }

        private companion object {
            const val MAX_SIDE = 1280
        }
    }
}
