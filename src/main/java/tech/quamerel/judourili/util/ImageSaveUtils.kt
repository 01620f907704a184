/*
 * Saves remote or in-memory images into the device's shared image storage, and builds processed
 * image URLs for recognised hosts. saveImage may stop to request storage permissions on older API
 * levels. Otherwise it downloads the URL through Glide into a file and passes that file to
 * saveFile; saveBitmap encodes a Bitmap itself. Both save methods wrap their input in a one-item
 * Observable, do the write in a map step on the IO scheduler, and report on the main thread
 * through a result string: empty for failure, "NO_PERMISSION" for a denied write, otherwise a
 * path. That result picks the toast, the SaveCallback call and the dismissal of the BaseActivity
 * progress dialog. From API 29 images are inserted through MediaStore under DCIM; below that they
 * go to a folder on external storage and are announced to the media scanner.
 */
package tech.quamerel.judourili.util

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileUtils
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ToastUtils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.base.BaseActivity

/**
 * Stateless holder; every helper lives in the companion object, so callers use them like static
 * functions.
 */
class ImageSaveUtils {
    companion object {
        /**
         * Entry point for saving a remote image: it needs a context, may stop to ask for
         * permissions, then downloads via Glide and passes the file to saveFile with progress on
         * and no callback.
         */
        fun saveImage(context: Context?, url: String) {
            if (context == null) {
                ToastUtils.showShort(R.string.save_image_fail)
                return
            }

            // May be null when the context does not lead to an activity; then no permissions are
            // checked and no progress dialog is shown, but the download still runs.
            val activity = ContextUtil.getActivity(context)

            // Below API 29, writing outside app storage needs the legacy storage permissions; from
            // 29 on MediaStore inserts are used instead, so this check is skipped.
            if (activity != null && Build.VERSION.SDK_INT < 29) {
                val permissions = ArrayList<String>()
                // A permission goes on the request list if it is not granted or if the system
                // reports that a rationale should be shown.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                if (permissions.isNotEmpty()) {
                    // When anything is requested, the method returns without starting the
                    // download; 1023 is the request code handed to the activity with the
                    // permission result.
                    ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), 1023)
                    return
                }
            }

            // The dialog shown here is dismissed below on failure, or later by saveFile's observer
            // once the save finishes.
            if (activity != null && activity is BaseActivity) {
                activity.showProgress(R.string.downloading)
            }

            // Without a network nothing is downloaded; the failure is shown and progress dismissed.
            if (NetworkUtils2.isNetworkAvailable(context)) {
                // downloadOnly makes Glide deliver the downloaded file itself rather than a
                // decoded image, so the original bytes, GIF frames included, can be copied
                // unchanged.
                tech.quamerel.judourili.GlideApp.with(context)
                        .downloadOnly()
                        .load(url)
                        .into(object : com.bumptech.glide.request.target.CustomTarget<File>() {
                            // A failed download only shows a toast and dismisses progress;
                            // saveFile is not reached.
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                super.onLoadFailed(errorDrawable)
                                ToastUtils.showShort(R.string.download_image_fail)
                                if (activity != null && activity is BaseActivity) {
                                    activity.dismissProgress()
                                }
                            }

                            // Nothing from the resource is held, so there is nothing to release
                            // when the target is cleared.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }

                            override fun onResourceReady(resource: File, transition: com.bumptech.glide.request.transition.Transition<in File>?) {
                                // The file's content, not the URL, decides the type: a GIF is
                                // saved with a .gif name and the image/gif MIME type, and anything
                                // else is saved as JPEG.
                                val imageType = ImageUtils.getImageType(resource)
                                saveFile(context, resource, true, null, imageType == ImageUtils.ImageType.TYPE_GIF)
                            }
                        })
            } else {
                ToastUtils.showShort(R.string.download_image_fail)
                if (activity != null && activity is BaseActivity) {
                    activity.dismissProgress()
                }
            }
        }

        /**
         * Asks the media scanner to index a newly written file so it appears in gallery apps; a
         * null context makes this a no-op.
         */
        private fun sendScanBroadcast(context: Context?, path: String) {
            if (context == null) {
                return
            }
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(File(path))
            context.sendBroadcast(intent)
        }

        /**
         * Matches hosts by substring anywhere in the URL; null or empty input gives an empty
         * string, and unrecognised URLs come back unchanged. Example: a pic.cdn.example URL with
         * size 3 gets "?x-oss-process=image/resize,s_240/format,webp" appended.
         */
        fun getThumbnailUrl(url: String?, size: Int, blurRadius: Int = 0, blurSigma: Int = 0): String {
            return if (url == null || url.isEmpty()) {
                ""
            } else if (url.contains("bucket-one.oss.example") || url.contains("bucket-two.oss.example") || url.contains("pic.cdn.example")) {
                url + getResizeSuffix(size, 0, blurRadius, blurSigma)
            } else if (url.contains("bucket.upyun.example") || url.contains("img.cdn.example")) {
                url + getResizeSuffix(size, 1, blurRadius, blurSigma)
            } else {
                url
            }
        }

        // Maps a size level to a pixel size; 0 and unknown levels keep the original size
        private fun getResizeSuffix(size: Int, type: Int, blurRadius: Int, blurSigma: Int): String {
            // Example: level 2 with type 1 calls buildProcessParams(480, 1, ...), which yields
            // "!/fwfh2/480x480/format/webp".
            return when (size) {
                0 -> buildProcessParams(0, type, blurRadius, blurSigma)
                1 -> buildProcessParams(640, type, blurRadius, blurSigma)
                2 -> buildProcessParams(480, type, blurRadius, blurSigma)
                3 -> buildProcessParams(240, type, blurRadius, blurSigma)
                4 -> buildProcessParams(160, type, blurRadius, blurSigma)
                5 -> buildProcessParams(80, type, blurRadius, blurSigma)
                else -> buildProcessParams(0, type, blurRadius, blurSigma)
            }
        }

        /**
         * Type 0 builds an x-oss-process query string and type 1 a "!/"-prefixed path suffix; any
         * other type yields no suffix. A value of 0 skips resizing and only converts to webp.
         */
        private fun buildProcessParams(value: Int, type: Int, blurRadius: Int, blurSigma: Int): String {
            return when (type) {
                0 -> {
                    when (value) {
                        // The blur step is appended only when blurRadius is positive; radius 10
                        // with sigma 5 adds "/blur,r_10,s_5". A sigma on its own has no effect.
                        0 -> "?x-oss-process=image/format,webp"+ if (blurRadius > 0) "/blur,r_${blurRadius},s_$blurSigma" else ""
                        else -> "?x-oss-process=image/resize,s_$value/format,webp"+ if (blurRadius > 0) "/blur,r_${blurRadius},s_$blurSigma" else ""
                    }
                }
                1 -> {
                    when (value) {
                        // Here radius 10 with sigma 5 adds "/gaussblur/10x5". A nonzero value
                        // resizes to a square box, such as "!/fwfh2/160x160" for 160.
                        0 -> "!/format/webp"+ if (blurRadius > 0) "/gaussblur/${blurRadius}x${blurSigma}" else ""
                        else -> "!/fwfh2/$value" + "x$value/format/webp"+ if (blurRadius > 0) "/gaussblur/${blurRadius}x${blurSigma}" else ""
                    }
                }
                else -> ""
            }
        }

        /**
         * Saves an in-memory bitmap. Unlike saveImage it requests no permissions, so below API 29
         * a refused write shows up as the NO_PERMISSION result.
         */
        fun saveBitmap(context: Context?, data: Bitmap, showProgress: Boolean, callback: SaveCallback?) {
            if (context == null) {
                ToastUtils.showShort(R.string.save_image_fail)
                callback?.onFailed()
                return
            }

            val activity = ContextUtil.getActivity(context)
            // Progress appears only when requested and the context resolves to a BaseActivity; the
            // same condition guards dismissal in the observer.
            if (showProgress && activity is BaseActivity) {
                activity.showProgress(R.string.saving)
            }

            // The single-item observable lets the blocking encode and copy run in map on the IO
            // thread, with the outcome delivered back on the main thread.
            createBitmapObservable(data)
                    .map {
                        // The result string is the protocol with onNext: it stays empty on
                        // failure, becomes NO_PERMISSION on a denied write, and otherwise holds a
                        // path.
                        var result = ""
                        // A millisecond timestamp keeps the names of separate saves apart.
                        val name = "${System.currentTimeMillis()}.jpg"
                        if (Build.VERSION.SDK_INT >= 29) {
                            try {
                                // The bitmap is first written to a file in app-specific external
                                // storage, which needs no permission, and is then copied into
                                // MediaStore.
                                val file = File(context.getExternalFilesDir("Images"),
                                        "/tmp/shareImage${System.currentTimeMillis()}_${name}")
                                val dir = file.parentFile
                                if (dir == null || !dir.exists()) {
                                    dir?.mkdirs()
                                }
                                file.createNewFile()
                                val fos = FileOutputStream(file)
                                it.compress(Bitmap.CompressFormat.PNG, 100, fos)
                                fos.flush()
                                fos.close()

                                val values = ContentValues()
                                values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
                                // The insert creates the DCIM entry and returns its content URI;
                                // if it returns null the copy is skipped, yet the result still
                                // becomes the temporary file's path.
                                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                                if (uri != null) {
                                    val out = context.contentResolver.openOutputStream(uri)
                                    val inputStream = FileInputStream(file)
                                    val os = out!!
                                    FileUtils.copy(inputStream, os)
                                    inputStream.close()
                                    out.close()
                                }
                                result = file.absolutePath
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        } else {
                            // Below API 29 the file goes straight into a fixed folder at the root
                            // of external storage, created on first use.
                            val folder = File(Environment.getExternalStorageDirectory(), "句读")
                            if (!folder.exists()) {
                                folder.mkdirs()
                            }
                            val file = File(folder, name)
                            try {
                                val out = FileOutputStream(file)
                                val buffOut = BufferedOutputStream(out)
                                val paint = Paint()
                                paint.isAntiAlias = true
                                it.compress(Bitmap.CompressFormat.JPEG, 100, buffOut)
                                buffOut.flush()
                                buffOut.close()
                                // Both the scan broadcast and MediaScannerConnection are used to
                                // get the new file indexed.
                                sendScanBroadcast(context, file.absolutePath)
                                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(null), null)
                                result = file.absolutePath
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Only a FileNotFoundException whose message contains "Permission
                                // denied" maps to NO_PERMISSION; every other failure leaves the
                                // result empty.
                                if (e is FileNotFoundException) {
                                    val message = e.message
                                    if (message != null && message.contains("Permission denied")) {
                                        result = "NO_PERMISSION"
                                    }
                                }
                            }
                        }
                        result
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<String> {
                        override fun onSubscribe(d: Disposable) {
                        }

                        // Runs on the main thread: shows the matching toast, notifies the optional
                        // callback, and then dismisses progress in every branch.
                        override fun onNext(t: String) {
                            if (t.isEmpty()) {
                                ToastUtils.showShort(R.string.save_image_fail)
                                callback?.onFailed()
                            } else if (t == "NO_PERMISSION") {
                                ToastUtils.showShort(R.string.save_image_no_permission)
                                callback?.onFailed()
                            } else {
                                ToastUtils.showShort(R.string.save_image_success)
                                callback?.onSaved(t)
                            }
                            if (showProgress) {
                                if (activity is BaseActivity) {
                                    activity.dismissProgress()
                                }
                            }
                        }

                        // Reached when map throws something not caught inside it, for example the
                        // non-null assertion on the output stream; it is handled like an empty
                        // result.
                        override fun onError(e: Throwable) {
                            ToastUtils.showShort(R.string.save_image_fail)
                            callback?.onFailed()
                            if (showProgress) {
                                if (activity is BaseActivity) {
                                    activity.dismissProgress()
                                }
                            }
                        }

                        override fun onComplete() {

                        }
                    })
        }

        /**
         * Emits the bitmap once and completes, skipping both when the subscriber is already
         * disposed.
         */
        private fun createBitmapObservable(bitmap: Bitmap): Observable<Bitmap> {
            return Observable.create<Bitmap> {
                if (!it.isDisposed) {
                    it.onNext(bitmap)
                    it.onComplete()
                }
            }
        }

        /**
         * Copies an existing image file, such as the one Glide downloaded, into shared storage;
         * isGif picks the MIME type and extension, and otherwise the flow matches saveBitmap.
         */
        fun saveFile(context: Context?, data: File, showProgress: Boolean, callback: SaveCallback?, isGif: Boolean) {
            if (context == null) {
                ToastUtils.showShort(R.string.save_image_fail)
                callback?.onFailed()
                return
            }

            val activity = ContextUtil.getActivity(context)
            if (showProgress && activity is BaseActivity) {
                activity.showProgress(R.string.saving)
            }

            createFileObservable(data)
                    .map {
                        var result = ""
                        if (Build.VERSION.SDK_INT >= 29) {
                            val values = ContentValues()
                            val mimeType = if (isGif) {
                                "image/gif"
                            } else {
                                "image/jpeg"
                            }
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, it.name)
                            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
                            // Here the insert result gates everything: a null URI leaves the
                            // result empty, which is reported as failure.
                            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            if (uri != null) {
                                try {
                                    val out = context.contentResolver.openOutputStream(uri)
                                    val inputStream = FileInputStream(it)
                                    val os = out!!
                                    FileUtils.copy(inputStream, os)
                                    inputStream.close()
                                    out.close()
                                    // On success the reported string is the content URI's path
                                    // part, not a file-system path as in the older branch.
                                    result = uri.path!!
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            val folder = File(Environment.getExternalStorageDirectory(), "句读")
                            if (!folder.exists()) {
                                folder.mkdirs()
                            }
                            // The timestamp name gets .gif or .jpg so the extension matches the
                            // copied bytes.
                            val file = if (isGif) {
                                File(folder, "${System.currentTimeMillis()}.gif")
                            } else {
                                File(folder, "${System.currentTimeMillis()}.jpg")
                            }
                            try {
                                val fos = FileOutputStream(file)
                                val fis = FileInputStream(it)
                                val inChannel = fis.channel
                                val outChannel = fos.channel
                                // The channel transfer copies the bytes from position 0 to the
                                // input's size with no re-encoding, which keeps GIF animation
                                // intact.
                                inChannel.transferTo(0, inChannel.size(), outChannel)
                                fos.close()
                                fis.close()
                                sendScanBroadcast(context, file.absolutePath)
                                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(null), null)
                                result = file.absolutePath
                            } catch (e: Exception) {
                                e.printStackTrace()
                                if (e is FileNotFoundException) {
                                    val message = e.message
                                    if (message != null && message.contains("Permission denied")) {
                                        result = "NO_PERMISSION"
                                    }
                                }
                            }
                        }
                        result
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<String> {
                        override fun onSubscribe(d: Disposable) {
                        }

                        // Same result handling as saveBitmap's observer: toast, callback, then
                        // dismissal of progress.
                        override fun onNext(t: String) {
                            if (t.isEmpty()) {
                                ToastUtils.showShort(R.string.save_image_fail)
                                callback?.onFailed()
                            } else if (t == "NO_PERMISSION") {
                                ToastUtils.showShort(R.string.save_image_no_permission)
                                callback?.onFailed()
                            } else {
                                ToastUtils.showShort(R.string.save_image_success)
                                callback?.onSaved(t)
                            }
                            if (showProgress) {
                                if (activity is BaseActivity) {
                                    activity.dismissProgress()
                                }
                            }
                        }

                        override fun onError(e: Throwable) {
                            ToastUtils.showShort(R.string.save_image_fail)
                            callback?.onFailed()
                            if (showProgress) {
                                if (activity is BaseActivity) {
                                    activity.dismissProgress()
                                }
                            }
                        }

                        override fun onComplete() {

                        }
                    })
        }

        /**
         * Same single-emission wrapper as createBitmapObservable, here for a file.
         */
        private fun createFileObservable(file: File): Observable<File> {
            return Observable.create<File> {
                if (!it.isDisposed) {
                    it.onNext(file)
                    it.onComplete()
                }
            }
        }

        /**
         * Wraps the drawable with DrawableCompat so a single-colour tint list applies on all API
         * levels; callers must use the returned wrapper rather than the original.
         */
        fun tintDrawable(drawable: Drawable, colorInt: Int): Drawable {
            var wrapDrawable = DrawableCompat.wrap(drawable)
            val tintList = ColorStateList.valueOf(colorInt)
            DrawableCompat.setTintList(wrapDrawable, tintList)
            return wrapDrawable
        }

        /**
         * Like getThumbnailUrl, but with a fixed 900 by 720 fill crop and no webp or blur; host
         * matching and the null, empty and unknown cases behave the same way.
         */
        fun appendThumbSuffix(url: String?): String {
            return if (url == null || url.isEmpty()) {
                ""
            } else if (url.contains("bucket-one.oss.example") || url.contains("bucket-two.oss.example") || url.contains("pic.cdn.example")) {
                url + getOssSuffix(0)
            } else if (url.contains("bucket.upyun.example") || url.contains("img.cdn.example")) {
                url + getOssSuffix(1)
            } else {
                url
            }
        }

        /**
         * Type 0 gives the query form with "resize,m_fill,w_900,h_720", type 1 the path form
         * "!/both/900x720", and any other type an empty suffix.
         */
        private fun getOssSuffix(type: Int): String {
            return when (type) {
                0 -> {//阿里云
                    "?x-oss-process=image/resize,m_fill,w_900,h_720"
                }
                1 -> {//又拍云
                    "!/both/900x720"
                }
                else -> ""
            }
        }
    }

    /**
     * Optional listener for saveBitmap and saveFile, called on the main thread after the save
     * finishes.
     */
    interface SaveCallback {
        /**
         * path is an absolute file path, except in saveFile on API 29 and later, where it is the
         * content URI's path.
         */
        fun onSaved(path: String)
        /**
         * Called for a null context, an empty result, NO_PERMISSION or an error in the stream.
         */
        fun onFailed()
    }
}
