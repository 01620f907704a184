package tech.quamerel.judourili.ui.collection

import com.blankj.utilcode.util.ImageUtils
import top.zibin.luban.CompressionPredicate

// Compresses only non-empty paths that are not GIFs
class ImageTypeFilter(private val type: ImageUtils.ImageType?) : CompressionPredicate {
    /**
     * The type is fixed when the filter is built, so the path argument is only checked for
     * emptiness.
     */
    override fun apply(s: String?): Boolean {
        return !s.isNullOrEmpty() && !(type == ImageUtils.ImageType.TYPE_GIF)
    }
}
