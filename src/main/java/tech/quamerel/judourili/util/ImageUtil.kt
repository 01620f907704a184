/*
 * Turns bitmaps into bytes or files. compressToJpeg crops a bitmap to a square JPEG byte array.
 * The other two methods write a content Uri's bytes, or a PNG-encoded bitmap, into
 * cacheDir/image_cache under the given name. They return null on IO errors and do not create that
 * directory themselves.
 */
package tech.quamerel.judourili.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import tech.quamerel.judourili.app.BaseApplication

class ImageUtil {

    companion object {

        // Crops the bitmap to a square of its shorter side and encodes it as JPEG
        fun compressToJpeg(bmp: Bitmap, recycle: Boolean): ByteArray {
            var width: Int
            var height: Int
            // The side is the shorter dimension, and both source and destination rects start at
            // (0, 0), so the top-left square is kept: an 800x600 bitmap yields its left 600x600
            // region.
            if (bmp.height > bmp.width) {
                width = bmp.width
                height = bmp.width
            } else {
                width = bmp.height
                height = bmp.height
            }

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)

            while (true) {
                canvas.drawBitmap(
                    bmp,
                    Rect(0, 0, width, height),
                    Rect(0, 0, width, height),
                    null
                )

                // The source is recycled only after it has been drawn, and only when the caller
                // passed recycle = true; the caller must not use it afterwards.
                if (recycle) {
                    bmp.recycle()
                }

                val stream = ByteArrayOutputStream()

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                bitmap.recycle()

                val array = stream.toByteArray()
                // Closing a ByteArrayOutputStream has no effect, so the first pass returns.
                try {
                    stream.close()
                    return array
                } catch (e: Exception) {
                    width = bmp.height
                    height = bmp.height
                }
            }
        }

        fun copyUriToFile(context: Context, filename: String, uri: Uri): File? {
            val dirPath = String.format("%s/%s", BaseApplication.instance.cacheDir, "image_cache")
            val file = File(dirPath, filename)
            try {
                val fileOutputStream = FileOutputStream(file)
                // The cast requires the resolver to hand back a FileInputStream; any other stream
                // type throws ClassCastException, which is not caught here. transferTo copies the
                // channel's full size from offset 0.
                val fileInputStream = context.contentResolver.openInputStream(uri) as FileInputStream
                fileInputStream.channel.transferTo(0, fileInputStream.channel.size(), fileOutputStream.channel)
                fileOutputStream.close()
                fileInputStream.close()
                return file
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }

        fun saveBitmap(filename: String, bitmap: Bitmap): File? {
            val dirPath = String.format("%s/%s", BaseApplication.instance.cacheDir, "image_cache")
            val file = File(dirPath, filename)

            try {
                // FileOutputStream truncates an existing file, and PNG encoding ignores the
                // quality value of 100.
                file.createNewFile()
                val bos = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                bos.flush()
                bos.close()

                return file
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }
    }
}
