/*
 * Lays out tag cover images in a two-column grid inside a white inner container and reports how
 * tall the header must be. Assigning tags rebuilds the grid in one pass. It reuses or creates
 * ImageView children and positions each one by margins. It loads covers with Glide only when the
 * network is available, hides any surplus children, then recomputes contentHeight and headerHeight
 * and notifies the height listener. onMeasure reports the screen width and contentHeight, so the
 * view's size follows the latest assignment. handleTap takes coordinates from the caller, finds
 * the visible child under them and forwards that child's tag to the click listener.
 */
package tech.quamerel.judourili.ui.sentence

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import kotlin.math.ceil

class SentenceListHeaderView : FrameLayout {

    private val container = FrameLayout(context)

    private var heightChangeListener: HeightChangeListener? = null

    private val screenWidth = ScreenUtils.getScreenWidth()

    private val sidePadding = SizeUtils.dp2px(20f)
    private val gap = SizeUtils.dp2px(5f)
    private val topPadding = sidePadding
    /**
     * Two columns share the screen width after padding on both sides and one gap between them; for
     * example, a 1080 px screen at density 3 gives (1080 - 60*2 - 15)/2 = 472.
     */
    private val itemWidth = (screenWidth - topPadding*2 - gap)/2
    /**
     * The height is the width divided by 3.3 and truncated, so 472 becomes 143.
     */
    private val itemHeight = (itemWidth/3.3).toInt()

    /**
     * Drives the height reported by onMeasure; it is 10dp taller than the container.
     */
    private var contentHeight = 0

    interface HeightChangeListener {
        fun onHeightChanged(height: Int)
    }

    private var clickListener: TagClickListener? = null

    interface TagClickListener {
        fun onTagClick(tag: TagBean?)
    }

    var headerHeight = 0

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        container.setBackgroundColor(Color.WHITE)
        addView(container)
        // The container starts with zero height and only grows once tags are assigned.
        container.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0)
    }

    fun setClickListener(listener: TagClickListener) {
        clickListener = listener
    }

    fun setHeightChangeListener(listener: HeightChangeListener) {
        heightChangeListener = listener
    }

    /**
     * Indexes with no matching tag are silently ignored, as is an empty or null list.
     */
    private fun notifyTagClicked(index: Int) {
        if (tags.isNullOrEmpty()) {
            return
        }
        if (index >= tags!!.size) {
            return
        }

        clickListener?.onTagClick(tags!![index])
    }

    var tags: List<TagBean>? = null
        set(value) {
            field = value

            val right = RequestOptions()
                .transform(CenterCrop())
            // Placeholder request passed as the thumbnail of each cover load; it is null when
            // offline.
            val drawableRequestBuilder = if (NetworkUtils2.isNetworkAvailable(context))
                Glide
                    .with(context)
                    .load(R.drawable.img_placeholder)
                    .apply(right)
            else
                null

            val size = value?.size ?: 0
            for (i in 0 until size) {
                // The cast assumes every child of the container is an ImageView created by this
                // setter.
                var itemView = container.getChildAt(i) as ImageView?
                if(itemView == null) {
                    itemView = ImageView(context)
                    itemView.scaleType = ImageView.ScaleType.CENTER_CROP
                    container.addView(itemView)
                }
                else {
                    itemView.visibility = View.VISIBLE
                }
                // The row is i/2 and the column is i%2; for i = 3 this gives row 1, column 1, so
                // leftMargin = sidePadding + itemWidth + gap.
                val h = i/2
                val v = i%2

                val layoutParams = LayoutParams(itemWidth, itemHeight)
                layoutParams.leftMargin = sidePadding + (itemWidth + gap)*v
                layoutParams.topMargin = topPadding + (itemHeight + gap)*h
                itemView.layoutParams = layoutParams

                // When offline no request is made, so a reused view keeps whatever image it showed
                // before.
                if (NetworkUtils2.isNetworkAvailable(context)) {
                    val smallCover = value!![i].smallCover.orEmpty()
                    if (smallCover.isNotEmpty()) {
                        val url =
                            ImageSaveUtils.getThumbnailUrl(smallCover, 2)
                        val requestBuilder: RequestBuilder<Drawable> = Glide
                            .with(context)
                            .load(url)
                            .placeholder(R.drawable.img_placeholder)
                            .error(R.drawable.img_placeholder)
                            .apply(right)
                            .thumbnail(drawableRequestBuilder)
                        requestBuilder.into(itemView)
                    } else {
                        val requestBuilder: RequestBuilder<Drawable> = Glide
                            .with(context)
                            .load(R.drawable.img_placeholder)
                            .apply(right)
                        requestBuilder.into(itemView)
                    }
                }
            }

            if (size > 0) {
                // Five tags give ceil(2.5) = 3 rows, so contentHeight = 2*topPadding +
                // 3*itemHeight + 2*gap + 10dp.
                val rowCount = ceil(size/2.0).toInt()
                contentHeight = topPadding*2 + itemHeight*rowCount + gap*(rowCount - 1) + SizeUtils.dp2px(10f)
                val layoutParams = container.layoutParams
                // The extra 10dp stays outside the white container.
                layoutParams.height = contentHeight - SizeUtils.dp2px(10f)
                container.layoutParams = layoutParams
            } else {
                contentHeight = 0
                val layoutParams = container.layoutParams
                layoutParams.height = 0
                container.layoutParams = layoutParams
            }
            headerHeight = contentHeight

            // Surplus children are hidden rather than removed so that a later, longer list can
            // reuse them.
            if (container.childCount > size) {
                for (i in size until container.childCount) {
                    container.getChildAt(i)?.visibility = View.GONE
                }
            }

            // Called on every assignment, even when the height has not changed.
            heightChangeListener?.onHeightChanged(contentHeight)
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The width is always the screen width, whatever the parent's measure spec says.
        setMeasuredDimension(
            screenWidth,
            contentHeight
        )
    }

    /**
     * x and y are compared with child bounds, which are relative to the container. The edges are
     * inclusive and the first visible match wins.
     */
    fun handleTap(x: Float, y: Float) {
        for (i in 0 until container.childCount) {
            val childView = container.getChildAt(i)
            if (childView.visibility == View.VISIBLE && childView.left <= x && childView.right >= x && childView.top <= y && childView.bottom >= y) {
                notifyTagClicked(i)
                break
            }
        }
    }
}
