/*
 * Draws a subject's cover as a resizable header, with a sharp cover image and a blurred,
 * downscaled copy of the same picture in a second ImageView. The cover starts at a height derived
 * from the screen width. It is resized whenever the caller updates scrollOffset, and it never
 * shrinks below the action bar height. setSubjectBean loads the cover with Glide, builds the blur
 * once the bitmap arrives, and writes headerTopPadding into the bean so the content row can use it
 * as its top padding. setBlurAlpha lets the caller fade the blurred copy.
 */
package tech.quamerel.judourili.ui.subject

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.GlideApp
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class SubjectDetailHeaderView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs, 0) {

    private val coverImage: ImageView
    private val blurImage: ImageView

    /**
     * Example: a 1080 px wide screen gives (1080 * 0.6133…).toInt() = 662 px.
     */
    val initialCoverHeight = (ScreenUtils.getScreenWidth() * 0.6133333333333333).toInt()

    /**
     * The height becomes initialCoverHeight + offset, but never less than actionBarHeight. With
     * 662 and an action bar of 200, an offset of -500 gives 162, which is raised to 200, while
     * +100 stretches the cover to 762. Assigning the current value again skips the layout update.
     */
    var scrollOffset = 0
        set(value) {
            if (field != value) {
                field = value

                val layoutParams = coverImage.layoutParams
                layoutParams.height = Math.max(
                    actionBarHeight,
                    initialCoverHeight + scrollOffset
                )
                coverImage.layoutParams = layoutParams
            }
        }

    /**
     * 44 dp converted to px, plus the status bar height.
     */
    val actionBarHeight = SizeUtils.dp2px(44f) + BarUtils.getStatusBarHeight()

    /**
     * Distance between the bottom of the action bar and the bottom of the unscrolled cover: 662 -
     * 200 = 462 in the example above.
     */
    val headerTopPadding = initialCoverHeight - actionBarHeight

    init {
        val view = inflate(context, R.layout.layout_subject_detail_header, this)
        coverImage = view.findViewById(R.id.iv_subject_cover)
        blurImage = view.findViewById(R.id.iv_subject_blur)

        // Sets the starting height here because scrollOffset begins at 0, so assigning 0 later
        // would not run the setter.
        val layoutParams = coverImage.layoutParams
        layoutParams.height = initialCoverHeight
        coverImage.layoutParams = layoutParams
    }

    fun setSubjectBean(bean: SubjectBean?) {
        // A null bean or an empty cover clears both images.
        if (bean?.cover.isNullOrEmpty()) {
            coverImage.setImageResource(0)
            blurImage.setImageResource(0)
        } else {
            // 立即清除模糊图
            blurImage.setImageResource(0)

            // When offline, nothing loads: the blur stays cleared and the cover keeps its previous
            // bitmap.
            if (NetworkUtils2.isNetworkAvailable(context)) {
                GlideApp
                    .with(context)
                    .asBitmap()
                    .load(ImageSaveUtils.getThumbnailUrl(bean!!.cover, 0))
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(object : CustomTarget<Bitmap>() {
                        // Both callbacks are empty, so a cleared or failed request leaves the
                        // current images in place.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            coverImage.setImageBitmap(resource)

                            // 生成高斯模糊图
                            val blurSourceBitmap = Bitmap.createScaledBitmap(resource, 300, (resource.height.toFloat() / resource.width * 300).toInt(), false)
                            // Blurs a copy scaled to 300 px wide with the aspect ratio kept, for
                            // example 1200×800 becomes 300×200. The scaled copy is recycled once
                            // the blur exists, while the full bitmap stays on coverImage.
                            val blurResultBitmap = ImageUtils.fastBlur(blurSourceBitmap, 0.2f, 15f)
                            blurSourceBitmap.recycle()
                            blurImage.setImageBitmap(blurResultBitmap)
                        }
                    })
            }
        }
        // Runs for every non-null bean, even when the cover is missing or the device is offline,
        // so the content row always receives a padding value.
        bean?.headerTopPadding = headerTopPadding
    }

    /**
     * Assigns the value directly without clamping; View alpha expects 0 to 1.
     */
    fun setBlurAlpha(alpha: Float) {
        blurImage.alpha = alpha
    }
}
