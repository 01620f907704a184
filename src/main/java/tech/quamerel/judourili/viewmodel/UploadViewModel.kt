/*
 * Uploads files in two steps: a token request carrying the file name and extension returns a host,
 * a key and signing fields, and the file is then posted as a multipart form to that host. Success
 * is reported to an UploadCallback as a URL built from the host and key. Separately, the EXIF and
 * bitmap helpers read a photo's stored rotation and produce a rotated copy; they play no part in
 * the upload path.
 */
package tech.quamerel.judourili.viewmodel

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import javax.inject.Inject
import fileutil.FileNameUtils
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tech.quamerel.judourili.model.UploadTokenBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.network.RxTransformer

class UploadViewModel @Inject constructor() : BaseViewModel() {
    interface UploadCallback {
        fun onSuccess(url: String)

        fun onFailure()
    }

    /**
     * Each signing field is sent as a form-encoded text part, with null turned into an empty
     * string, so the form always carries all four fields.
     */
    private fun uploadToOss(
        host: String,
        accessId: String?,
        policy: String?,
        signature: String?,
        key: String?,
        part: MultipartBody.Part,
        callback: ApiCallback<Any?>
    ) {
        val accessId1 = (accessId ?: "").toRequestBody(MultipartBody.FORM)
        val policy1 = (policy ?: "").toRequestBody(MultipartBody.FORM)
        val signature1 = (signature ?: "").toRequestBody(MultipartBody.FORM)
        val key1 = (key ?: "").toRequestBody(MultipartBody.FORM)
        RequestUtil.lazyInstance.getUploadApi(host).upload(
            host,
            accessId1,
            policy1,
            signature1,
            key1,
            part
        )
            .compose(RxTransformer.applySchedulers())
            .subscribe(ApiObserver(callback))
    }

    /**
     * Returns clockwise degrees from the EXIF orientation tag: 90, 180 or 270 for the matching
     * tags. It returns 0 for a null or empty path, an IOException, a missing tag, or any other
     * orientation, such as a mirrored one.
     */
    fun getExifRotation(path: String?): Int {
        if (path.isNullOrEmpty()) {
            return 0
        }
        var degree = 0
        try {
            val exif = ExifInterface(path)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    degree = 90
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    degree = 180
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    degree = 270
                }
            }
        } catch (e: IOException) {
        }
        return degree
    }

    /**
     * A null bitmap passes through; otherwise a new bitmap is drawn through the rotation matrix
     * with filtering, so turning a 400x300 image by 90 degrees yields 300x400.
     */
    fun rotateBitmap(bitmap: Bitmap?, degree: Int): Bitmap? {
        if (bitmap == null) {
            return null
        }
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun uploadFile(file: File, fileName: String?, callback: UploadCallback) {
        // Only the name inside the multipart part is URL-encoded; the token request uses the
        // separate fileName argument.
        val name = URLEncoder.encode(file.name, "utf-8")
        val requestFile = file.asRequestBody(MultipartBody.FORM)
        val part = MultipartBody.Part.createFormData("file", name, requestFile)
        // A file without an extension, such as one named photo, is requested as jpg.
        val extension = if (FileNameUtils.getExtension(file).isEmpty()) {
            "jpg"
        } else {
            FileNameUtils.getExtension(file)
        }
        RequestUtil.lazyInstance.bannerApi.getUploadToken(fileName ?: "", extension)
            .compose(RxTransformer.applySchedulers())
            .subscribe(ApiObserver(object : ApiCallback<UploadTokenBean> {
                override fun onSuccess(any: UploadTokenBean) {
                    // The upload needs both host and key, for the upload target and for the
                    // returned URL.
                    if (any.host.isNullOrEmpty() || any.key.isNullOrEmpty()) {
                        return
                    }
                    // Captured here so both outcome branches below build the same URL; a host h
                    // and key k give h/k.
                    val host = any.host!!
                    val key = any.key!!
                    uploadToOss(
                        any.host!!,
                        any.accessid,
                        any.policy,
                        any.signature,
                        any.key,
                        part,
                        object : ApiCallback<Any?> {
                            override fun onSuccess(any: Any?) {
                                callback.onSuccess(String.format("%s/%s", host, key))
                            }

                            override fun onFailure(e: ApiException) {
                                // Error code 0 still counts as a successful upload
                                if (e.code == 0) {
                                    callback.onSuccess(String.format("%s/%s", host, key))
                                } else {
                                    // Any nonzero code is reported as a bare failure, without the
                                    // exception.
                                    callback.onFailure()
                                }
                            }
                        })
                }

                override fun onFailure(e: ApiException) {
                    // A failed token request ends the upload before any file data is sent.
                    callback.onFailure()
                }
            }))
    }

}
