/*
 * Shows a share cover image with a black mask over it, inside an inflated layout. The constructor
 * reads the corner radius and mask alpha from XML. A caller must then pass a ShareConfigureBean
 * through setConfigureBean before calling loadCover or updateMaskAlpha, since both dereference it
 * with !!. loadCover picks one image source and loads it with Glide when a network is connected.
 * It either hands the image straight to the ImageView or routes the bitmap through a custom target
 * that blurs it or reports a palette color to loadListener, and it always ends by applying the
 * bean's mask alpha.
 */
package tech.quamerel.judourili.ui.share

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.palette.graphics.Palette
import com.blankj.utilcode.util.ImageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.GlideApp
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class ShareImageView: ConstraintLayout {

    /**
     * Receives the muted color of a loaded cover, from Palette's async callback, only for covers
     * that are not template 8 and are loaded through the custom target.
     */
    interface LoadListener {
        fun onColorReady(color: Int)
    }

    private lateinit var coverImage: ImageView
    private lateinit var maskView: View

    /**
     * Holds the last alpha passed to setMaskAlpha. It starts at 1.0f and is not touched by the XML
     * maskAlpha attribute, which writes the view's alpha directly.
     */
    private var maskAlpha: Float = 1.0f
    /**
     * Corner radius in pixels from the cornerRadius attribute; 0 gives square corners for both the
     * mask and the Glide transform.
     */
    private var cornerRadius: Float = 0.0f

    private var configureBean: ShareConfigureBean? = null

    var loadListener: LoadListener? = null

    constructor(context: Context, attrs: AttributeSet): super(context, attrs, 0) {
        val rootView: View = View.inflate(context, R.layout.layout_share_image_view, this)
        coverImage = rootView.findViewById(R.id.iv_share_image_cover)
        maskView = rootView.findViewById(R.id.view_share_image_mask)
        // Only attributes actually set in XML are visited, so missing ones keep the defaults
        // above.
        val typeArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.ShareImageView)
        for (i in 0 until typeArray.indexCount) {
            when (val value: Int = typeArray.getIndex(i)) {
                R.styleable.ShareImageView_cornerRadius -> {
                    cornerRadius = typeArray.getDimension(value, 0.0f)
                }
                R.styleable.ShareImageView_maskAlpha -> {
                    maskView.alpha = typeArray.getFloat(value, 0.0f)
                }
            }
        }
        typeArray.recycle()

        // The mask is built after the loop so its black rounded rectangle uses the parsed
        // cornerRadius.
        val drawable: GradientDrawable = GradientDrawable()
        drawable.setColor(Color.parseColor("#000000"))
        drawable.cornerRadius = cornerRadius
        maskView.background = drawable

    }

    fun setConfigureBean(bean: ShareConfigureBean) {
        configureBean = bean
    }

    private fun setMaskAlpha(alpha: Float) {
        if (maskAlpha != alpha) {
            maskAlpha = alpha
            maskView.alpha = alpha
        }
    }


    fun loadCover() {
        // A custom target is only needed when the bitmap has to be processed or its color reported
        var target: CustomTarget<Bitmap>? = null
        if (loadListener != null || configureBean?.templateType == 8) {
            target = object : CustomTarget<Bitmap>() {
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    coverImage.setImageResource(R.drawable.img_placeholder)
                }

                // Nothing happens when the request is cleared, so the view keeps the last bitmap
                // it received.
                override fun onLoadCleared(placeholder: Drawable?) {

                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // For a 1200x800 bitmap the scaled copy is 300x200: 800/1200 = 0.667, times
                    // 300 gives 200 after toInt truncation.
                    if (configureBean?.templateType == 8) {
                        // Template 8 shows a processed copy scaled down to 300px width
                        val newBitmap = Bitmap.createScaledBitmap(resource, 300, ((resource.height.toFloat() / resource.width.toFloat()) * 300).toInt(), false)
                        val blurBitmap = ImageUtils.fastBlur(newBitmap, 0.2f, 12f)
                        // Only the bitmap returned by ImageUtils.fastBlur is put on the view, so the
                        // scaled copy is released here.
                        newBitmap.recycle()
                        coverImage.setImageBitmap(blurBitmap)
                    } else {
                        coverImage.setImageBitmap(resource)
                        // Report the muted color of the image, falling back to #333333
                        Palette.from(resource).generate(object : Palette.PaletteAsyncListener {
                            override fun onGenerated(palette: Palette?) {
                                val defaultColorString = "#333333"
                                var defaultColor = Color.parseColor(defaultColorString)
                                // getMutedColor returns the default when there is no muted swatch,
                                // so the else branch runs only if palette is null.
                                val result: Int? = palette?.getMutedColor(defaultColor)
                                if (result != null) {
                                    loadListener?.onColorReady(result)
                                } else {
                                    loadListener?.onColorReady(defaultColor)
                                }
                            }

                        })
                    }

                }
            }
        }
        // CenterCrop runs first, then RoundedCorners with the radius truncated to whole pixels, so
        // 12.5f becomes 12.
        val requestOptions: RequestOptions = if (cornerRadius > 0) RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRadius.toInt())) else RequestOptions().transform(CenterCrop())
        // Sources are tried in this order: clipImage, albumImage, the picture bean url, then the
        // first picture of shareSourceBean. When offline, no request is made and the view keeps
        // its current content.
        if (configureBean!!.clipImage != null) {
            if (NetworkUtils2.isConnected(context)) {
                if (target != null) {
                    GlideApp.with(context).asBitmap().load(configureBean!!.clipImage).apply(requestOptions).placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder).into(target)
                } else {
                    Glide.with(context).load(configureBean!!.clipImage).apply(requestOptions).placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder).into(coverImage)
                }
            }
        } else if (configureBean!!.albumImage != null) {
            if (NetworkUtils2.isConnected(context)) {
                if (target != null) {
                    GlideApp.with(context).asBitmap().load(configureBean!!.albumImage).apply(requestOptions).placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder).into(target)
                } else {
                    Glide.with(context).load(configureBean!!.albumImage).apply(requestOptions).placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder).into(coverImage)
                }
            }
        } else {
            // shareSourceBean must be non-null when pictureBean has no url; an empty string is
            // used when no picture url exists.
            val imageUrl = if (!configureBean!!.pictureBean?.url.isNullOrEmpty()) {
                configureBean!!.pictureBean!!.url!!
            } else {
                val pic = configureBean!!.shareSourceBean!!.pictures
                if (pic.isNullOrEmpty()) "" else (pic[0].url ?: "")
            }
            if (NetworkUtils2.isConnected(context)) {
                val url = ImageSaveUtils.getThumbnailUrl(imageUrl, 0)
                if (target != null) {
                    GlideApp.with(context).asBitmap().load(url).apply(requestOptions).placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder).into(target)
                } else {
                    // Only this direct-to-view path adds a thumbnail request, which shows the
                    // placeholder with the same rounded crop while the url loads.
                    val thumbReq = Glide.with(context).load(R.drawable.img_placeholder).apply(requestOptions)
                    Glide.with(context).load(url).apply(requestOptions).placeholder(R.drawable.img_placeholder).thumbnail(thumbReq).error(R.drawable.img_placeholder).into(coverImage)
                }
            }
        }
        // Runs whether or not a request was started.
        updateMaskAlpha()
    }

    /**
     * Applies the bean's picMaskAlpha to the mask without reloading the image; requires
     * setConfigureBean first.
     */
    fun updateMaskAlpha() {
        setMaskAlpha(configureBean!!.picMaskAlpha)
    }

}
