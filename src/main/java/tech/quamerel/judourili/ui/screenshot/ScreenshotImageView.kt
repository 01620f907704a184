/*
 * A zoomable full-frame image view that loads a cover image at screen size and reports a
 * background color taken from it. setCover fetches a thumbnail URL through Glide as a bitmap, with
 * a CenterCrop registered for animated WebP. It then picks the dark muted color with Palette, and
 * uses a fixed fallback color whenever loading fails. Each color goes to the PositionListener
 * tagged with this view's index, and taps on the photo go to the ImageClickListener.
 */
package tech.quamerel.judourili.ui.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.FrameLayout
import androidx.palette.graphics.Palette
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.maning.imagebrowserlibrary.view.photoview.PhotoView
import tech.quamerel.judourili.GlideApp
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import com.bumptech.glide.request.target.Target

class ScreenshotImageView(context: Context) : FrameLayout(context, null, 0) {
    private val photoView: PhotoView
    private val imageWidth: Int
    private val imageHeight: Int
    /**
     * Starts at the fallback color and is replaced after each completed load attempt; it is
     * readable outside but set only here.
     */
    var coverColor: Int
    private set
    /**
     * Sent back with every color report so the receiver can tell instances apart.
     */
    var index = 0
    private var colorListener: PositionListener? = null
    private var clickListener: ImageClickListener? = null

    fun setClickListener(listener: ImageClickListener) {
        clickListener = listener
    }

    fun setColorListener(listener: PositionListener) {
        colorListener = listener
    }

    fun setCover(cover: String) {
        scrollTo(0, 0)
        // Without a network no request is made, so no color is reported and coverColor keeps its
        // previous value.
        if (context != null && NetworkUtils2.isAvailable(context)) {
            val poUrl = ImageSaveUtils.getThumbnailUrl(cover, 0)
            // The override uses the screen size captured in init, so the decoded bitmap targets
            // the full screen and not this view's measured size.
            GlideApp.with(context).asBitmap().override(imageWidth, imageHeight).load(poUrl)
                // 动图 WebP 同样应用该变换
                .transform(WebpDrawable::class.java, WebpDrawableTransformation(com.bumptech.glide.load.resource.bitmap.CenterCrop()))
                .error(R.drawable.img_placeholder)
                .listener(object : RequestListener<Bitmap?> {
                    override fun onLoadFailed(e: GlideException?,
                                   model: Any?,
                                   target: Target<Bitmap?>?,
                                   isFirstResource: Boolean): Boolean {
                        // Failure reports the fallback color, and returning false lets Glide still
                        // show the error drawable.
                        coverColor = Color.parseColor("#333333")
                        colorListener?.onPositionChange(coverColor, 0, index)
                        return false
                    }

                    override fun onResourceReady(resource: Bitmap?,
                                   model: Any?,
                                   target: Target<Bitmap?>?,
                                   dataSource: DataSource?,
                                   isFirstResource: Boolean): Boolean {
                        if (resource == null) {
                            coverColor = Color.parseColor("#333333")
                            colorListener?.onPositionChange(coverColor, 0, index)
                        } else {
                            // Palette runs off the main thread and calls back with the dark muted
                            // swatch. It falls back to the fixed color when there is no such
                            // swatch or no palette.
                            Palette.from(resource)
                                .generate(object : Palette.PaletteAsyncListener {
                                    override fun onGenerated(p: Palette?) {
                                        coverColor = p?.getDarkMutedColor(Color.parseColor("#333333")) ?: Color.parseColor("#333333")
                                        colorListener?.onPositionChange(coverColor, 0, index)
                                    }
                                })
                        }
                        return false
                    }
                }).into(photoView)
        }
    }

    fun setScale(scale: Float) {
        photoView.setScale(scale, false)
    }

    private fun dispatchClick() {
        clickListener?.onImageClick()
    }

    init {
        photoView = PhotoView(context)
        photoView.contentDescription = null
        // Lets a parent take over drags once the image reaches an edge.
        photoView.setAllowParentInterceptOnEdge(true)
        photoView.setZoomable(true)
        addView(photoView)
        photoView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        imageWidth = ScreenUtils.getScreenWidth()
        imageHeight = ScreenUtils.getScreenHeight()
        coverColor = Color.parseColor("#333333")
        // Clicks go through ViewClickHelper to dispatchClick, which does nothing until
        // setClickListener is called.
        ViewClickHelper.setOnClick(photoView) { dispatchClick() }
    }
}
