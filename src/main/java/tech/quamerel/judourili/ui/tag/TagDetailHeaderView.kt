/*
 * Builds a tag page header whose cover image is sized from the screen width and then stretched or
 * shrunk as the page scrolls. The layout is inflated once on construction. The owner then feeds it
 * a tag through setTagBean and scroll offsets through updateScrollOffset, which between them touch
 * only the cover's height, the cover image and the two text views.
 */
package tech.quamerel.judourili.ui.tag

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.BarUtils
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
import kotlin.math.max

class TagDetailHeaderView : ConstraintLayout {

    private lateinit var coverImage: ImageView
    private lateinit var markView: TextView
    private lateinit var nameView: TextView
    /**
     * Last offset applied, so that repeat calls with the same value skip a layout pass.
     */
    private var scrollOffset = 0

    /**
     * On a 1080 px wide screen this is 1080 × 0.6133… = 662 px after truncation.
     */
    val initialCoverHeight = (ScreenUtils.getScreenWidth() * 0.6133333333333333).toInt()
    /**
     * Status bar plus 44 dp, and the cover is never made shorter than this.
     */
    val actionBarHeight = BarUtils.getStatusBarHeight() + SizeUtils.dp2px(44f)
    val imageViewHeight = initialCoverHeight - actionBarHeight
    val headerHeight = initialCoverHeight - actionBarHeight

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs, 0)  {
        initView()
    }

    private fun initView() {
        val view = View.inflate(context, R.layout.layout_tag_detail_header, this)
        coverImage = view.findViewById(R.id.iv_tag_cover)
        markView = view.findViewById(R.id.tv_tag_mark)
        nameView = view.findViewById(R.id.tv_tag_name)

        val layoutParams = coverImage.layoutParams
        layoutParams.height = initialCoverHeight
        coverImage.layoutParams = layoutParams
    }

    fun updateScrollOffset(scrollOffset: Int) {
        if (this.scrollOffset != scrollOffset) {
            this.scrollOffset = scrollOffset
            val layoutParams = coverImage.layoutParams
            // The offset is added to the starting height and clamped from below. With 662 and a
            // bar of 200, offset -300 gives 362 and offset -500 gives 200, while positive offsets
            // make the cover taller.
            layoutParams.height = max(
                actionBarHeight,
                initialCoverHeight + this.scrollOffset
            )
            coverImage.layoutParams = layoutParams
        }
    }

    fun setTagBean(tag: TagBean?) {
        // A null tag counts as empty here, so it clears the cover, and a non-empty cover proves
        // tag is non-null for the !! below. With no network the cover keeps whatever it showed
        // before.
        if (!tag?.cover.isNullOrEmpty()) {
            if (NetworkUtils2.isNetworkAvailable(context)) {
                val url = ImageSaveUtils.getThumbnailUrl(tag!!.cover, 0)
                val options: RequestOptions = RequestOptions().transform(CenterCrop())
                // The placeholder drawable, center-cropped like the real image, is shown as the
                // thumbnail while the URL loads.
                val thumbnailRequestBuilder: RequestBuilder<Drawable> = Glide.with(context)
                    .load(R.drawable.img_placeholder)
                    .apply(options)

                Glide.with(context)
                    .load(url)
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .apply(options)
                    .thumbnail(thumbnailRequestBuilder)
                    .into(coverImage)
            }
        } else {
            coverImage.setImageResource(0)
        }

        val tagName = tag?.name
        // An empty or missing name hides the mark and blanks the text.
        if (tagName.isNullOrEmpty()) {
            markView.visibility = View.GONE
            nameView.text = ""
        } else {
            markView.visibility = View.VISIBLE
            nameView.text = tagName
        }
    }
}
