/*
 * Gathers what a share action needs: text fields, a cover URL or in-memory Bitmap or local image
 * path, and an optional mini-program path.
 */
package tech.quamerel.judourili.model

import android.graphics.Bitmap

import androidx.annotation.Keep

@Keep
class ShareBean {
    var title: String? = null
    var desc: String? = null
    var author: String? = null
    var reference: String? = null
    var shareUrl: String? = null
    var cover: String? = null
    var image: Bitmap? = null
    var imageLocalPath: String? = null
    var shareToMiniProgram: Boolean? = null
    var miniProgramPath: String? = null
}
