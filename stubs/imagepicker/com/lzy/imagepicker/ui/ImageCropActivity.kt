// Stand-in for the Uri-based lzy ImagePicker (com.lzy.imagepicker, not served by any registry): crops the first
// selected image (ImagePicker.addSelectedImageItem) to the focus aspect ratio around its centre, scales it to
// outPutX x outPutY and returns it under "extra_result_items" with result code 1004. No crop UI; it shows nothing.
package com.lzy.imagepicker.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import java.io.File
import java.io.FileOutputStream

class ImageCropActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = ImagePicker.getInstance().selectedImages.firstOrNull()?.uri
        if (uri == null || savedInstanceState != null) return finish()
        Thread {
            val item = try {
                ImageItem().apply { this.uri = Uri.fromFile(crop(this@ImageCropActivity, toFile(this@ImageCropActivity, uri))) }
            } catch (e: Exception) {
                null
            }
            runOnUiThread { finishWith(this, item?.let { listOf(it) }) }
        }.start()
    }

    companion object {
        internal fun finishWith(activity: Activity, items: List<ImageItem>?) {
            if (!items.isNullOrEmpty()) {
                activity.setResult(ImagePicker.RESULT_CODE_ITEMS,
                    Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS, ArrayList(items)))
            }
            activity.finish()
        }

        internal fun newFile(context: Context): File {
            val dir = File(context.cacheDir, "imagepicker")
            dir.mkdirs()
            return File(dir, "IMG_" + System.nanoTime() + ".jpg")
        }

        /** A file:// Uri as its file; any other Uri copied into the cache. */
        internal fun toFile(context: Context, uri: Uri): File {
            if (uri.scheme == "file") return File(uri.path!!)
            val out = newFile(context)
            context.contentResolver.openInputStream(uri)!!.use { input -> FileOutputStream(out).use { input.copyTo(it) } }
            return out
        }

        /**
         * style and isSaveRectangle are never read, so the output is always a rectangular JPEG,
         * unlike lzy ImagePicker, which can save a circular crop when the style is CIRCLE and
         * isSaveRectangle is false.
         */
        internal fun crop(context: Context, source: File): File {
            val picker = ImagePicker.getInstance()
            val outW = if (picker.outPutX > 0) picker.outPutX else picker.focusWidth
            val outH = if (picker.outPutY > 0) picker.outPutY else picker.focusHeight
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(source.path, bounds)
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= outW && bounds.outHeight / (sample * 2) >= outH) sample *= 2
            var bitmap = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw IllegalArgumentException("cannot decode " + source.path)
            val degrees = when (ExifInterface(source.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees != 0f) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
            }
            val ratio = picker.focusWidth.toFloat() / maxOf(1, picker.focusHeight)
            var w = bitmap.width
            var h = (w / ratio).toInt()
            if (h > bitmap.height) {
                h = bitmap.height
                w = (h * ratio).toInt()
            }
            val cropped = Bitmap.createBitmap(bitmap, (bitmap.width - w) / 2, (bitmap.height - h) / 2, maxOf(1, w), maxOf(1, h))
            val scaled = Bitmap.createScaledBitmap(cropped, maxOf(1, outW), maxOf(1, outH), true)
            val out = newFile(context)
            FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return out
        }
    }
}
