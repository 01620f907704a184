/*
 * Builds the header of a collection's detail screen: a cover image, a blurred copy on top of it,
 * and a name and count line. Construction inflates the layout and sizes the cover and content from
 * the screen width. setCollectionBean fills the texts and loads the cover asynchronously. As
 * offsets arrive, setScrollOffset resizes both views and setBlurAlpha fades the blur. For example,
 * a 1080 px wide screen gives a 662 px cover. With a 72 px status bar and 132 px for 44 dp,
 * actionBarHeight is 204 px, which leaves a headerHeight of 458 px.
 */
package tech.quamerel.judourili.ui.collection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import kotlin.math.max

class CollectionDetailHeaderView constructor(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs, 0) {
    /**
     * Full-colour cover; setScrollOffset changes its height.
     */
    private val coverImage: ImageView

    /**
     * Base height of the cover image (screen width * 0.6133).
     */
    val initialCoverHeight = (ScreenUtils.getScreenWidth() * 0.6133333333333333).toInt()
    private val headerContainer: ConstraintLayout
    /**
     * Blurred copy of the cover, built from a 300 px wide downscale; its alpha changes only
     * through setBlurAlpha.
     */
    private val blurImage: ImageView
    private val headerContent: ConstraintLayout

    /**
     * Height of status bar and action bar.
     */
    val actionBarHeight: Int = BarUtils.getStatusBarHeight() + SizeUtils.dp2px(44f)
    private val nameView: TextView
    private val countView: TextView

    /**
     * Cover height minus the status bar and action bar height.
     */
    val headerHeight = initialCoverHeight - actionBarHeight
    /**
     * Last offset applied. It starts at 0, so a first call with 0 changes nothing, which matches
     * the heights set in init.
     */
    private var scrollOffset = 0

    init {
        val headerView =
            View.inflate(context, R.layout.layout_collection_detail_header, this)
        coverImage = headerView.findViewById(R.id.iv_collection_cover)
        blurImage = headerView.findViewById(R.id.iv_collection_blur)
        headerContainer = headerView.findViewById(R.id.cl_collection_header_container)
        headerContent = headerView.findViewById(R.id.cl_collection_header_content)
        nameView = headerView.findViewById(R.id.tv_collection_name)
        countView = headerView.findViewById(R.id.tv_collection_num)

        // Keeps the header content below the status bar and the action bar.
        headerContainer.setPadding(0, actionBarHeight, 0, 0)
        // Sets the initial heights of the cover and the content.
        val coverParams = coverImage.layoutParams
        coverParams.height = initialCoverHeight
        coverImage.layoutParams = coverParams
        val contentParams = headerContent.layoutParams
        // The content height leaves out only the status bar; setScrollOffset uses the same
        // expression with an offset of 0.
        contentParams.height = initialCoverHeight - BarUtils.getStatusBarHeight()
        headerContent.layoutParams = contentParams
    }

    /**
     * Sets the alpha of the blurred cover.
     */
    fun setBlurAlpha(alpha: Float) {
        blurImage.alpha = alpha
    }

    fun setCollectionBean(bean: CollectionBean?) {
        // An empty or null url, or a null bean, clears both images. A non-empty url also proves
        // that bean is non-null, which the !! below relies on.
        if (!TextUtils.isEmpty(bean?.coverUrl)) {
            // Clears the old blur so it is not shown while the new cover loads.
            blurImage.setImageResource(0)
            // When offline, nothing is loaded and the cover keeps whatever it showed before.
            if (NetworkUtils2.isConnected(context)) {
                val url = ImageSaveUtils.getThumbnailUrl(bean!!.coverUrl, 0)
                Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            coverImage.setImageBitmap(resource)
                            // Compresses then blurs the image.
                            val height =
                                (resource.height.toFloat() / resource.width * 300)
                                    .toInt()
                            val compressed = Bitmap.createScaledBitmap(
                                resource,
                                300, height, false
                            )
                            // Blurs the small copy at scale 0.2 with radius 15.
                            val blurred = ImageUtils.fastBlur(
                                compressed,
                                0.2f,
                                15f
                            )
                            // createScaledBitmap can return its input when the size already
                            // matches. Recycling it then would free the bitmap the cover shows, so
                            // only a separate copy is recycled.
                            if (compressed !== resource) compressed.recycle()
                            blurImage.setImageBitmap(blurred)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        override fun onLoadStarted(placeholder: Drawable?) {
                        }
                    })
            }
        } else {
            coverImage.setImageResource(0)
            blurImage.setImageResource(0)
        }
        // Stores the collapsible distance (cover height minus bar height) on the bean. A null bean
        // skips this, and the texts fall back to empty.
        bean?.headerHeight = headerHeight
        nameView.text = bean?.name ?: ""
        // A count of 12 with cateName "X" reads "12 X"; a null bean gives "0 ".
        countView.text = String.format(
            "%d %s",
            bean?.collectableCount ?: 0, bean?.cateName ?: ""
        )
    }

    fun setScrollOffset(scrollOffset: Int) {
        // A repeated offset is ignored, so no layout pass is requested for no change.
        if (this.scrollOffset != scrollOffset) {
            this.scrollOffset = scrollOffset
            val coverParams = coverImage.layoutParams
            // The height follows the offset but never drops below actionBarHeight. With a 662 px
            // cover and a 204 px bar, -300 gives 362, while -500 would give 162 and is held at
            // 204.
            coverParams.height =
                max(actionBarHeight, initialCoverHeight + this.scrollOffset)
            coverImage.layoutParams = coverParams
            val contentParams = headerContent.layoutParams
            // The content height uses the same rule less the status bar, e.g. 662 - 72 - 300 =
            // 290.
            contentParams.height = max(
                actionBarHeight, initialCoverHeight
                - BarUtils.getStatusBarHeight() + this.scrollOffset
            )
            headerContent.layoutParams = contentParams
        }
    }
}
