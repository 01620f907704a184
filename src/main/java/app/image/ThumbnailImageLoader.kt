/*
 * Loads full-size viewer images with Glide and uses a downsampled cached thumbnail as the
 * placeholder. Thumbnails are paired with images by position: the index of a url in the image list
 * picks the entry in the thumbnail list. Each load registers a progress callback, keyed by url,
 * that drives a spinning circle view. Success, failure and a missing connection all end the same
 * way: the container is hidden, that callback is unregistered and the spinner stops.
 */
package app.image

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.blankj.utilcode.util.ThreadUtils
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import tech.quamerel.judourili.GlideApp
import progress.ImageLoadStatus
import progress.ImageProgressListener
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.other.CircleProgressView
import tech.quamerel.judourili.util.CacheUtil
import tech.quamerel.judourili.util.NetworkUtils2
import viewer.ImageViewerLoader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class ThumbnailImageLoader(
    private val mThumbnails: List<String>, private val mImages: List<String>
) : ImageViewerLoader {
    /**
     * Decodes in two passes, first reading only the bounds and then the pixels at a power-of-two
     * sample size. Returns null when there is no context or the file is missing.
     */
    private fun decodeThumbnail(file: File, context: Context?): Drawable? {
        if (context == null) return null
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(FileInputStream(file), null, options)
            var sampleSize = 1
            val width = 400
            val height = 400
            // Double the sample size while both halved sides stay at least 400px
            while (options.outWidth / sampleSize / 2 >= width && options.outHeight / sampleSize / 2 >= height) {
                // Example: for 1700x1000, halving gives 850 and 500, both at least 400, so the
                // size becomes 2. The next halving gives 425 and 250, and 250 is below 400, so the
                // size stays 2.
                sampleSize *= 2
            }

            val sampleOptions = BitmapFactory.Options()
            sampleOptions.inSampleSize = sampleSize
            val bitmap = BitmapFactory.decodeStream(FileInputStream(file), null, sampleOptions)
            // The bitmap is set on a throwaway ImageView only to get it back as a Drawable.
            val imageView = ImageView(context)
            imageView.setImageBitmap(bitmap)
            imageView.drawable
        } catch (e: FileNotFoundException) {
            null
        }
    }

    /**
     * Returning false lets Glide continue its normal handling, so the target still shows the
     * loaded image or the error.
     */
    class GlideRequestListener(
        private val containerView: View?,
        private val url: String,
        private val progressView: CircleProgressView?
    ) : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
        ): Boolean {
            containerView?.visibility = View.GONE
            ImageLoadStatus.removeProgressListener(url)
            progressView?.stopSpinning()
            return false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            containerView?.visibility = View.GONE
            ImageLoadStatus.removeProgressListener(url)
            progressView?.stopSpinning()
            return false
        }
    }

    /**
     * Each progress value is posted to the UI thread before it updates the circle view.
     */
    class LoadProgressCallback(private val circleView: CircleProgressView?) : ImageProgressListener {
        override fun onProgress(progress: Int) {
            ThreadUtils.runOnUiThread {
                circleView?.setPercent(progress)
            }
        }
    }

    override fun loadImage(
        context: Context?,
        url: String?,
        imageView: ImageView?,
        containerView: View?
    ) {
        if (context == null || imageView == null) return

        if (url.isNullOrEmpty()) return

        // The cached thumbnail, if any, is shown while the full image loads
        var placeholder: Drawable? = null
        try {
            if (!url.isNullOrEmpty()) {
                // An unknown url gives index -1, so the lookup throws; the catch then leaves the
                // placeholder null, and the default drawable is used.
                val index = mImages.indexOf(url)
                val thumbnailPathOrUrl = mThumbnails[index]

                val cachedFile = CacheUtil.getCachedImageFile(thumbnailPathOrUrl)
                placeholder = if (cachedFile != null) {
                    decodeThumbnail(cachedFile, context)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (placeholder == null) {
            placeholder =
                ResourcesCompat.getDrawable(context.resources, R.drawable.img_placeholder, null)
        }
        val progressView = containerView?.findViewById<CircleProgressView>(R.id.view_image_viewer_progress)
        progressView?.startSpinning()
        // The callback is registered before the request starts so that download progress reaches
        // the spinner; each end path removes it again.
        ImageLoadStatus.addProgressListener(url, LoadProgressCallback(progressView))
        if (NetworkUtils2.isConnected(context)) {
            val request = GlideApp.with(context).load(url)
                .optionalTransform(WebpDrawable::class.java, WebpDrawableTransformation(CenterInside()))
                .placeholder(placeholder)
                .listener(GlideRequestListener(containerView, url, progressView))
            request.into(imageView)
        } else {
            // Without a connection no request is made, and the progress UI is torn down the same
            // way the Glide listener does it.
            containerView?.visibility = View.GONE
            ImageLoadStatus.removeProgressListener(url)
            progressView?.stopSpinning()
        }
    }
}
