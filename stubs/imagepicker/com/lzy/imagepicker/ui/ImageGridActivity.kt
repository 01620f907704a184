// Stand-in for the Uri-based lzy ImagePicker (com.lzy.imagepicker, not served by any registry): hands the pick to
// the platform (the gallery via ACTION_GET_CONTENT, or the camera via ACTION_IMAGE_CAPTURE when started with the
// boolean extra "TAKE"), copies the chosen images into the cache, crops a single pick when ImagePicker.isCrop, and
// returns them as ImageItems under "extra_result_items" with result code 1004. It shows nothing itself.
package com.lzy.imagepicker.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import java.io.FileOutputStream

class ImageGridActivity : Activity() {

    private var captureUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureUri = savedInstanceState?.getParcelable(KEY_CAPTURE)
        if (savedInstanceState != null) return
        val picker = ImagePicker.getInstance()
        val intent = if (getIntent().getBooleanExtra("TAKE", false)) {
            captureUri = try {
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
            } catch (e: Exception) {
                null
            }
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply { captureUri?.let { putExtra(MediaStore.EXTRA_OUTPUT, it) } }
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, picker.isMultiMode && picker.selectLimit > 1)
        }
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_PICK)
        } catch (e: RuntimeException) { // no picker/camera app, or camera permission declared but not granted
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_CAPTURE, captureUri)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK) {
            captureUri?.let { contentResolver.delete(it, null, null) }
            return finish()
        }
        val picker = ImagePicker.getInstance()
        val sources = ArrayList<Uri>()
        val clip = data?.clipData
        if (clip != null) for (i in 0 until clip.itemCount) sources.add(clip.getItemAt(i).uri)
        else (data?.data ?: captureUri)?.let { sources.add(it) }
        @Suppress("DEPRECATION")
        val thumbnail = data?.extras?.get("data") as? Bitmap
        Thread {
            val items = try {
                // Picks beyond selectLimit are silently dropped here, whereas the library's own
                // grid refuses to select more than selectLimit images and tells the user so.
                val files = sources.take(maxOf(1, picker.selectLimit)).map { ImageCropActivity.toFile(this, it) }.toMutableList()
                if (files.isEmpty() && thumbnail != null) {
                    files.add(ImageCropActivity.newFile(this).also { f ->
                        FileOutputStream(f).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    })
                }
                if (picker.isCrop && !picker.isMultiMode && files.size == 1) files[0] = ImageCropActivity.crop(this, files[0])
                files.map { f -> ImageItem().apply { uri = Uri.fromFile(f) } }
            } catch (e: Exception) {
                null
            }
            runOnUiThread { ImageCropActivity.finishWith(this, items) }
        }.start()
    }

    private companion object {
        const val REQUEST_PICK = 1001
        const val KEY_CAPTURE = "capture_uri"
    }
}
