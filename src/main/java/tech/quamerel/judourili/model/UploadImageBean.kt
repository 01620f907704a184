/*
 * Plain mutable holder: both fields start null and both flags start false, and nothing here
 * changes them.
 */
package tech.quamerel.judourili.model

import java.io.File

/**
 * A picked image on its way to the server: originFile is the compressed local file, imageUrl the
 * uploaded URL once the upload has finished.
 */
class UploadImageBean {
    var originFile: File? = null
    var imageUrl: String? = null
    var isCompressing: Boolean = false
    var isUploading: Boolean = false
}
