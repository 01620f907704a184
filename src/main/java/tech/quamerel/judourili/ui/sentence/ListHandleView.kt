/*
 * Builds a row of tappable action icons (favourite, comment, an optional collect icon, share),
 * with count labels next to the first two, and places every child by absolute left margin inside a
 * FrameLayout. The styled attribute is read first because it decides whether the collect icon
 * exists. buildLayout then works out evenly spaced slots from the screen width. Each icon tap
 * reports a fixed action code to the optional clickListener, and the public setters update the
 * count texts and the selected icon states afterwards.
 */
package tech.quamerel.judourili.ui.sentence

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R

class ListHandleView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private lateinit var commentIcon: ImageView
    /**
     * Nullable rather than lateinit because it is only created when collect is enabled;
     * setIsCollected relies on this null to do nothing.
     */
    private var collectIcon: ImageView? = null
    private lateinit var favouriteIcon: ImageView
    private lateinit var shareIcon: ImageView
    private lateinit var commentCountText: TextView
    private lateinit var favouriteCountText: TextView
    /**
     * While null, icon taps are ignored.
     */
    var clickListener: ClickListener? = null
    /**
     * Stays null when the attribute is absent, and buildLayout treats null the same as false.
     */
    private var collectEnabled: Boolean? = null

    init {
        // Must run before buildLayout, since the item count and the collect icon both depend on
        // collectEnabled.
        readAttributes(context, attrs)
        buildLayout(context)
    }

    private fun buildLayout(context: Context) {
        val itemNum = if (collectEnabled == true) 4 else 3
        val padding = SizeUtils.dp2px(20f)
        // Computed once from the full screen width, not from this view's measured width, so the
        // row is not laid out again on resize.
        val totalSpace = ScreenUtils.getScreenWidth() - padding * 2
        // Glyph slots are padding wide and start at padding + k * (gap + padding); e.g. a 1080 px
        // screen at density 3 gives padding 60 and totalSpace 960, and with four items gap is (960
        // - 240) / 3 = 240.
        val gap = (totalSpace - (padding * itemNum)) / (itemNum - 1)
        val gap5 = SizeUtils.dp2px(2f)
        val pd10 = SizeUtils.dp2px(10f)
        // Each icon box is the glyph width plus pd10 on both sides, so its left margin is the slot
        // start minus pd10; in the example size is 120.
        val size = padding + pd10 * 2

        //favourite icon
        favouriteIcon = ImageView(context).apply {
            contentDescription = null
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.ic_list_favourite)
            setPadding(pd10, pd10, pd10, pd10)
        }
        addView(favouriteIcon)
        // Slot k = 0: 60 - 30 = 30 in the example.
        val favouriteLeft = padding - pd10
        val favouriteLayoutParams = LayoutParams(size, size).apply {
            leftMargin = favouriteLeft
            topMargin = 0
        }
        favouriteIcon.layoutParams = favouriteLayoutParams
        favouriteIcon.setOnClickListener {
            clickListener?.onActionClick(0x0)
        }
        //comment icon
        commentIcon = ImageView(context).apply {
            contentDescription = null
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.ic_list_comment)
            setPadding(pd10, pd10, pd10, pd10)
        }
        addView(commentIcon)
        // Slot k = 1: 60 + 60 + 240 - 30 = 330 in the example.
        val commentLeft = padding + padding + gap - pd10
        val commentLayoutParams = LayoutParams(size, size).apply {
            leftMargin = commentLeft
            topMargin = 0
        }
        commentIcon.layoutParams = commentLayoutParams
        commentIcon.setOnClickListener {
            clickListener?.onActionClick(0x1)
        }
        //collect icon
        if (collectEnabled == true) {
            val icon = ImageView(context).apply {
                contentDescription = null
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageResource(R.drawable.ic_list_collect)
                setPadding(pd10, pd10, pd10, pd10)
            }
            collectIcon = icon
            addView(icon)
            // Start of slot k = 2: 180 + 480 = 660, so the box starts at 630 in the example.
            val padding2 = padding + padding + padding + gap + gap
            val collectLeft = padding2 - pd10
            val collectLayoutParams = LayoutParams(size, size).apply {
                leftMargin = collectLeft
                topMargin = 0
            }
            icon.layoutParams = collectLayoutParams
            icon.setOnClickListener {
                clickListener?.onActionClick(0x2)
            }
        }
        //share icon
        shareIcon = ImageView(context).apply {
            contentDescription = null
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.ic_list_share)
            setPadding(pd10, pd10, pd10, pd10)
        }
        addView(shareIcon)
        // Always the last slot, whatever itemNum is: with four items 60 + 300 * 3 - 30 = 930, and
        // with three items gap is 390 and 60 + 450 * 2 - 30 = 930 as well, so the box ends at 1050
        // and leaves padding on the right.
        val shareLeft = padding + (gap + padding) * (itemNum - 1) - pd10
        val shareLayoutParams = LayoutParams(size, size).apply {
            leftMargin = shareLeft
            topMargin = 0
        }
        shareIcon.layoutParams = shareLayoutParams
        shareIcon.setOnClickListener {
            clickListener?.onActionClick(0x3)
        }
        //bottom line
        val line = View(context).apply {
            setBackgroundColor(ColorUtils.getColor(R.color.colorDivLine))
        }
        addView(line)
        // One pixel tall and totalSpace wide, aligned with the left edge of the first glyph slot.
        val lineLayoutParams = LayoutParams(totalSpace, 1).apply {
            leftMargin = padding
            topMargin = 0
        }
        line.layoutParams = lineLayoutParams
        //favourite count text
        favouriteCountText = TextView(context).apply {
            setTextColor(Color.parseColor("#919395"))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
            gravity = Gravity.CENTER_VERTICAL
        }
        addView(favouriteCountText)
        // Starts gap5 after the favourite glyph's right edge (box left + pd10 + glyph width); in
        // the example 30 + 60 + 6 + 30 = 126.
        val favouriteCountLeft = favouriteLeft + padding + gap5 + pd10
        // Full parent height combined with CENTER_VERTICAL gravity centres the text on the row's
        // height.
        val favouriteCountLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
            leftMargin = favouriteCountLeft
            topMargin = 0
        }
        favouriteCountText.layoutParams = favouriteCountLayoutParams
        //comment count text
        commentCountText = TextView(context).apply {
            setTextColor(Color.parseColor("#919395"))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
            gravity = Gravity.CENTER_VERTICAL
        }
        addView(commentCountText)
        // Same offset rule as the favourite count, applied to the comment slot.
        val commentCountLeft = commentLeft + padding + gap5 + pd10
        val commentCountLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
            leftMargin = commentCountLeft
            topMargin = 0
        }
        commentCountText.layoutParams = commentCountLayoutParams
    }

    private fun readAttributes(context: Context, attrs: AttributeSet) {
        // The typed array is recycled after the loop and must not be read after that.
        context.obtainStyledAttributes(attrs, R.styleable.ListHandleView).apply {
            val attrCount = indexCount
            for (i in 0 until attrCount) {
                // first attribute of the ListHandleView styleable: whether the collect icon is shown
                if (getIndex(i) == 0) {
                    // The default true only applies if the index is present; an absent attribute
                    // is never iterated, so the field stays null.
                    collectEnabled = getBoolean(getIndex(i), true)
                }
            }
            recycle()
        }
    }

    fun setFavouriteCountString(count: String?) {
        // Null clears the label instead of leaving old text.
        favouriteCountText.text = count ?: ""
    }

    fun setCommentCountString(count: String?) {
        commentCountText.text = count ?: ""
    }

    /**
     * Null is treated as not favourite and resets the icon to the unselected image.
     */
    fun setIsFavourite(isFavourite: Boolean?) {
        isFavourite?.let {
            if (it) {
                favouriteIcon.setImageResource(R.drawable.ic_list_favourite_selected)
            } else {
                favouriteIcon.setImageResource(R.drawable.ic_list_favourite)
            }
        } ?: kotlin.run {
            favouriteIcon.setImageResource(R.drawable.ic_list_favourite)
        }
    }

    /**
     * Only changes the icon when it was built; with collect disabled every call does nothing.
     */
    fun setIsCollected(isCollected: Boolean?) {
        isCollected?.let {
            if (it) {
                collectIcon?.setImageResource(R.drawable.ic_list_collect_selected)
            } else {
                collectIcon?.setImageResource(R.drawable.ic_list_collect)
            }
        } ?: kotlin.run {
            collectIcon?.setImageResource(R.drawable.ic_list_collect)
        }
    }

    /**
     * The codes come from the per-icon click handlers in buildLayout, and 0x2 is sent only when
     * the collect icon was built.
     */
    interface ClickListener {
        /**
         * @param position 0--点赞 0x1--评论 0x2--收藏 0x3--分享
         */
        fun onActionClick(position: Int)
    }
}
