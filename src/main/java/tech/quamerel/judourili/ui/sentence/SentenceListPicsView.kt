/*
 * Lays out a post's pictures as a fixed-size grid of child ImageViews inside a card, with a
 * different arrangement for each count from one to eight and a three-by-three grid for nine or
 * more. setPics computes the cell sizes and margins from the fixed width and the spacing, and
 * reuses existing children by index. It loads each thumbnail with Glide and records, for each
 * shown cell, the address used in urls. onMeasure reports the width and the height that setPics
 * last computed, so setPics must run before layout. On a tap, dispatchClick hands pics, urls and
 * the tapped position to the image viewer.
 */
package tech.quamerel.judourili.ui.sentence

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.cardview.widget.CardView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.GlideApp
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.PictureBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * Children are placed only through FrameLayout.LayoutParams margins, so every position is an
 * absolute offset from the card's top-left corner.
 */
class SentenceListPicsView : CardView {

    /**
     * Read only when setPics creates a new child. It must be set before the first setPics call,
     * because a reused child keeps whatever listener it got, or lacked, when it was made.
     */
    var inDetail: Boolean = false
    /**
     * The full list from the last online setPics call. It stays null until then, and it may hold
     * more than nine entries.
     */
    private var pics: List<PictureBean>? = null
    /**
     * The grid height that setPics computes and onMeasure reports. It is zero until pictures are
     * set, and again after an offline call.
     */
    private var height = 0
    /**
     * The gap between neighbouring cells, both across and down.
     */
    private val spacing = SizeUtils.dp2px(4f)
    /**
     * Fixed when the view is made, from the screen width less 40dp. The parent's actual width
     * never changes it.
     */
    private var width: Int = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(40f)

    /**
     * Kept index-aligned with the visible cells: entry i holds the thumbnail address loaded into
     * child i, or an empty string when that picture has no url. A click's position therefore
     * indexes it directly.
     */
    private val urls = mutableListOf<String>()

    /**
     * Only the inflation constructor exists, so the view can be created from XML layouts but not
     * from code with just a context.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0)

    /**
     * Each call rebuilds the layout for the given list. Children at the same index are reused and
     * only shown again, and children beyond the shown count are hidden at the end.
     */
    fun setPics(pics: List<PictureBean>) {
        // With no network, every child is hidden and height is zero, as in a view that never got
        // pictures, so a reused view does not keep the last call's pictures.
        if (!NetworkUtils2.isAvailable(context)) {
            for (i in 0 until childCount) getChildAt(i).visibility = View.GONE
            height = 0
            return
        }

        this.pics = pics

        // Cleared after the network check, so an offline call keeps the url list matching the
        // shown views.
        urls.clear()

        // All the branches below use this count, except the one for more than eight pictures,
        // which always fills exactly nine cells.
        val num = pics.size
        // Holds the child being filled in each loop pass. It is either freshly added or the
        // existing child at that index.
        var imageView: ImageView? = null

        // Both the placeholder thumbnail and the real images are center-cropped, so each fills its
        // cell without distortion.
        val requestOptions = RequestOptions().transform(CenterCrop())
        // Built once per call and attached to every request as its thumbnail. The placeholder
        // drawable appears while the real image loads.
        val thumbnailReq = Glide.with(context).load(R.drawable.img_placeholder).apply(requestOptions)

        // Worked numbers below assume a width of 1000 and a spacing of 12, with results rounded
        // down by integer division.
        when (num) {
            0 -> {
                // No child is touched here. The hiding loop after the when statement hides every
                // child, because num is zero.
                height = 0
            }
            1 -> {
                // With a width of 1000, this gives a height of 562, since 562.5 is truncated by
                // toInt.
                height = (width * 0.5625).toInt()    // 16:9
                val viewWidth = width
                val viewHeight = height
                // getChildAt returns null when the index is past the last child, which is how a
                // missing cell is detected and created.
                var view = getChildAt(0)
                if (view == null) {
                    imageView = ImageView(context)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    addView(imageView)
                    // The click lambda captures the index, here 0, so the listener stays tied to
                    // that cell across later reuse.
                    if (inDetail) {
                        imageView.setOnClickListener {
                            dispatchClick(0, it as ImageView)
                        }
                    }
                } else {
                    // Assumes every child is an ImageView added by this method. Any other child
                    // type would fail the cast.
                    imageView = view as ImageView
                    view.visibility = View.VISIBLE
                }
                var params = FrameLayout.LayoutParams(viewWidth, viewHeight)
                params.leftMargin = 0
                params.topMargin = 0
                imageView.layoutParams = params

                val pictureBean = pics[0]
                val url = pictureBean.url
                // A missing or empty url still gets a cell showing the placeholder, so the cell
                // count always equals the picture count.
                if (url.isNullOrEmpty()) {
                    GlideApp.with(context)
                            .load(R.drawable.img_placeholder)
                            .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                            .thumbnail(thumbnailReq)
                            .into(imageView)
                    // The empty entry keeps urls the same length as the shown cells, so later
                    // positions still line up.
                    urls.add("")
                } else {
                    // The single-picture layout passes 1 here, while every multi-picture branch
                    // passes 2.
                    val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(url, 1)

                    GlideApp.with(context)
                            .load(thumbnailUrl)
                            .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                            .placeholder(R.drawable.img_placeholder)
                            .error(R.drawable.img_placeholder)
                            .thumbnail(thumbnailReq)
                            .into(imageView)
                    // The thumbnail address is what the viewer later receives, not the url from
                    // the PictureBean.
                    urls.add(thumbnailUrl)
                }
            }
            2, 3 -> {
                // The cells share the width minus the gaps. For three pictures, (1000 - 24) / 3 =
                // 325. For two, (1000 - 12) / 2 = 494.
                var cellWidth = (width - spacing * (num - 1)) / num
                height = cellWidth
                val viewWidth = cellWidth
                // Each cell is square and sits in one row. For three pictures, the left margins
                // are 0, 337 and 674.
                for (i in 0 until num) {
                    var view = getChildAt(i)
                    if (view == null) {
                        imageView = ImageView(context)
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        addView(imageView)
                        if (inDetail) {
                            imageView.setOnClickListener {
                                dispatchClick(i, it as ImageView)
                            }
                        }
                    } else {
                        imageView = view as ImageView
                        view.visibility = View.VISIBLE
                    }

                    val params = FrameLayout.LayoutParams(viewWidth, viewWidth)
                    params.leftMargin = (spacing + viewWidth) * i
                    params.topMargin = 0
                    imageView.layoutParams = params

                    val pictureBean = pics[i]
                    val url = pictureBean.url
                    if (url.isNullOrEmpty()) {
                        GlideApp.with(context)
                                .load(R.drawable.img_placeholder)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add("")
                    } else {
                        val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(url, 2)
                        GlideApp.with(context)
                                .load(thumbnailUrl)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .placeholder(R.drawable.img_placeholder)
                                .error(R.drawable.img_placeholder)
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add(thumbnailUrl)
                    }
                }
            }
            4, 6 -> {
                // For four pictures this gives two columns, and for six it gives three, so both
                // counts fill exactly two rows.
                val column = num / 2
                val cellWidth = (width - spacing * (column - 1)) / column
                // Two rows plus one gap. With six pictures, 325 * 2 + 12 = 662. With four, 494 * 2
                // + 12 = 1000.
                height = cellWidth * 2 + spacing
                val viewWidth = cellWidth
                for (i in 0 until num) {
                    var view = getChildAt(i)
                    if (view == null) {
                        imageView = ImageView(context)
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        addView(imageView)
                        if (inDetail) {
                            imageView.setOnClickListener {
                                dispatchClick(i, it as ImageView)
                            }
                        }
                    } else {
                        imageView = view as ImageView
                        view.visibility = View.VISIBLE
                    }

                    val row = i / column
                    val line = i % column
                    val params = FrameLayout.LayoutParams(viewWidth, viewWidth)
                    params.leftMargin = (spacing + viewWidth) * line
                    params.topMargin = (spacing + viewWidth) * row
                    imageView.layoutParams = params

                    val pictureBean = pics[i]
                    val url = pictureBean.url
                    if (url.isNullOrEmpty()) {
                        GlideApp.with(context)
                                .load(R.drawable.img_placeholder)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add("")
                    } else {
                        val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(url, 2)
                        GlideApp.with(context)
                                .load(thumbnailUrl)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .placeholder(R.drawable.img_placeholder)
                                .error(R.drawable.img_placeholder)
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add(thumbnailUrl)
                    }
                }
            }
            5 -> {
                val column1 = 2
                val column2 = 3
                // The top row uses the two-column width and the bottom row the three-column width:
                // 494 and 325 with the sample numbers.
                val cellWidth1 = (width - spacing * (column1 - 1)) / column1
                val cellWidth2 = (width - spacing * (column2 - 1)) / column2
                // Both rows take the shorter three-column cell as their height: 325 * 2 + 12 =
                // 662.
                height = cellWidth2 * 2 + spacing

                for (i in 0 until num) {
                    var view = getChildAt(i)
                    if (view == null) {
                        imageView = ImageView(context)
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        addView(imageView)
                        if (inDetail) {
                            imageView.setOnClickListener {
                                dispatchClick(i, it as ImageView)
                            }
                        }
                    } else {
                        imageView = view as ImageView
                        view.visibility = View.VISIBLE
                    }

                    // Indices 0 and 1 form the top row of wide cells, each 494 by 325, at left
                    // margins 0 and 506.
                    if (i < column1) {
                        val viewWidth = cellWidth1
                        val viewHeight = cellWidth2
                        var params = FrameLayout.LayoutParams(viewWidth, viewHeight)
                        params.leftMargin = (spacing + viewWidth) * i
                        params.topMargin = 0
                        imageView.layoutParams = params
                    } else {
                        val viewWidth = cellWidth2
                        val viewHeight = cellWidth2
                        val row = 1
                        // Indices 2 to 4 map to columns 0 to 2 of the second row. With a top
                        // margin of 337, the bottom cell ends at 662, matching height.
                        val line = i - column1
                        val params = FrameLayout.LayoutParams(viewWidth, viewHeight)
                        params.leftMargin = (spacing + viewWidth) * line
                        params.topMargin = (spacing + viewHeight) * row
                        imageView.layoutParams = params
                    }

                    val pictureBean = pics[i]
                    val url = pictureBean.url
                    if (url.isNullOrEmpty()) {
                        GlideApp.with(context)
                                .load(R.drawable.img_placeholder)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add("")
                    } else {
                        val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(url, 2)
                        GlideApp.with(context)
                                .load(thumbnailUrl)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .placeholder(R.drawable.img_placeholder)
                                .error(R.drawable.img_placeholder)
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add(thumbnailUrl)
                    }
                }
            }
            7 -> {
                val column = 3
                val cellWidth = (width - spacing * (column- 1)) / column
                // A wide cell spans two columns and the gap between them: 325 * 2 + 12 = 662.
                val rightCellWidth = cellWidth * 2 + spacing
                // Three rows of cells plus two gaps: 325 * 3 + 24 = 999.
                height = cellWidth * 3 + spacing * 2

                for (i in 0 until num) {
                    var view = getChildAt(i)
                    if (view == null) {
                        imageView = ImageView(context)
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        addView(imageView)
                        if (inDetail) {
                            imageView.setOnClickListener {
                                dispatchClick(i, it as ImageView)
                            }
                        }
                    } else {
                        imageView = view as ImageView
                        view.visibility = View.VISIBLE
                    }

                    // Indices 0 to 3 fill two rows, each made of a wide cell at column 0 and a
                    // narrow cell at column 1. The narrow cell's left margin is the wide width
                    // plus a gap, 674, so it ends at 999.
                    if (i < column + 1) {
                        // 前4个
                        val row = i / 2
                        val line = i % 2
                        // Which of the two widths applies depends only on the column within the
                        // pair, not on the row.
                        val sceneCellWidth = if (line == 0) {
                            rightCellWidth
                        } else {
                            cellWidth
                        }
                        val viewWidth = sceneCellWidth
                        val viewHeight = cellWidth
                        val params = FrameLayout.LayoutParams(viewWidth, viewHeight)
                        params.leftMargin = (rightCellWidth + spacing) * line
                        params.topMargin = (cellWidth + spacing) * row
                        imageView.layoutParams = params
                    } else {
                        // 后3个
                        val row = (i - column - 1) / column + 2
                        val line = (i - column - 1) % column
                        val viewWidth = cellWidth
                        val viewHeight = cellWidth

                        val params = FrameLayout.LayoutParams(viewWidth, viewHeight)
                        params.leftMargin = (viewWidth + spacing) * line
                        params.topMargin = (viewHeight + spacing) * row
                        imageView.layoutParams = params
                    }

                    val pictureBean = pics[i]
                    val url = pictureBean.url
                    if (url.isNullOrEmpty()) {
                        GlideApp.with(context)
                                .load(R.drawable.img_placeholder)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add("")
                    } else {
                        val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(url, 2)
                        GlideApp.with(context)
                                .load(thumbnailUrl)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .placeholder(R.drawable.img_placeholder)
                                .error(R.drawable.img_placeholder)
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add(thumbnailUrl)
                    }
                }
            }
            8 -> {
                val column1 = 3
                val column2 = 2
                val cellWidth1 = (width - spacing * (column1 - 1)) / column1
                // The rows reuse the two- and three-column widths, 325 and 494, so the top row has
                // two wide cells and the rest have three narrow ones.
                val cellWidth2 = (width - spacing * (column2 - 1)) / column2
                // Three rows of narrow height plus two gaps, 999, so the wide top row is 325 high
                // as well.
                height = cellWidth1 * 3 + spacing * 2

                for (i in 0 until num) {
                    var view = getChildAt(i)
                    if (view == null) {
                        imageView = ImageView(context)
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        addView(imageView)
                        if (inDetail) {
                            imageView.setOnClickListener {
                                dispatchClick(i, it as ImageView)
                            }
                        }
                    } else {
                        imageView = view as ImageView
                        view.visibility = View.VISIBLE
                    }

                    // Indices 0 and 1 make the top row, each 494 by 325, at left margins 0 and
                    // 506.
                    if (i < column2) {
                        val row = 0
                        val line = i % column2
                        val params = FrameLayout.LayoutParams(cellWidth2, cellWidth1)
                        params.leftMargin = (cellWidth2 + spacing) * line
                        params.topMargin = (cellWidth1 + spacing) * row
                        imageView.layoutParams = params
                    } else {
                        // Indices 2 to 7 fill rows 1 and 2, three per row. Index 7 gives row 2 and
                        // column 2, placed at left 674 and top 674.
                        val row = (i - column2) / column1 + 1
                        val line = (i - column2) % column1
                        val params = FrameLayout.LayoutParams(cellWidth1, cellWidth1)
                        params.leftMargin = line * (cellWidth1 + spacing)
                        params.topMargin = (cellWidth1 + spacing) * row
                        imageView.layoutParams = params
                    }

                    val pictureBean = pics[i]
                    val url = pictureBean.url
                    if (url.isNullOrEmpty()) {
                        GlideApp.with(context)
                                .load(R.drawable.img_placeholder)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add("")
                    } else {
                        val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(url, 2)
                        GlideApp.with(context)
                                .load(thumbnailUrl)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .placeholder(R.drawable.img_placeholder)
                                .error(R.drawable.img_placeholder)
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add(thumbnailUrl)
                    }
                }
            }
            else -> {
                // 大于9张时显示9张就可以了
                val column = 3
                // Square cells of 325 in a three-by-three grid, with a height of 999.
                val cellWidth = (width - spacing * (column - 1)) / column
                height = cellWidth * 3 + spacing * 2
                // Only the first nine pictures get cells, so urls ends with nine entries while
                // pics keeps the full list that the viewer receives.
                for (i in 0 until 9) {
                    var view = getChildAt(i)
                    if (view == null) {
                        imageView = ImageView(context)
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        addView(imageView)
                        if (inDetail) {
                            imageView.setOnClickListener {
                                dispatchClick(i, it as ImageView)
                            }
                        }
                    } else {
                        imageView = view as ImageView
                        view.visibility = View.VISIBLE
                    }

                    val viewWidth = cellWidth
                    val row = i / column
                    val line = i % column
                    val params = FrameLayout.LayoutParams(viewWidth, viewWidth)
                    params.leftMargin = (spacing + viewWidth) * line
                    params.topMargin = (spacing + viewWidth) * row
                    imageView.layoutParams = params

                    val pictureBean = pics[i]
                    val url = pictureBean.url
                    if (url.isNullOrEmpty()) {
                        GlideApp.with(context)
                                .load(R.drawable.img_placeholder)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add("")
                    } else {
                        val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(url, 2)
                        GlideApp.with(context)
                                .load(thumbnailUrl)
                                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                                .placeholder(R.drawable.img_placeholder)
                                .error(R.drawable.img_placeholder)
                                .thumbnail(thumbnailReq)
                                .into(imageView)
                        urls.add(thumbnailUrl)
                    }
                }
            }
        }

        // This hides leftovers from an earlier, longer list, which also covers the zero case. With
        // more than nine pictures, childCount never exceeds nine, so nothing is hidden here.
        if (childCount > num) {
            for (i in num until childCount) {
                val view = getChildAt(i)
                if (view != null) {
                    view.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Passes the live pics and urls fields with the tapped cell and its index. The index is valid
     * in urls because of the one-entry-per-cell rule above.
     */
    private fun dispatchClick(position: Int, startView: ImageView) {
        JumpRouter.showImageViewer(context, pics, urls, startView, position)
    }

    /**
     * The default measurement runs first, so children are measured against the incoming specs
     * before the fixed size replaces the card's own size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Size is always width by height regardless of the parent's constraints. For zero
        // pictures, height is zero.
        setMeasuredDimension(width, height)
    }
}
