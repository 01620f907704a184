/*
 * Lays out a sentence's tags as "#name" text views that flow left to right and wrap onto new rows.
 * setSentenceBean reuses child TextViews by index, creating only missing ones and hiding
 * leftovers, so children persist across binds. onMeasure then positions each visible child by
 * writing its start and top margins. Tag taps go to the TagClickListener with the tapped TagBean.
 */
package tech.quamerel.judourili.ui.sentence

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.util.ViewClickHelper
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.TagBean

/**
 * 标签
 */
class SentenceTagContentView(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet, 0) {

    /**
     * Computed once from the screen width minus 84dp; it caps both row width and each tag's width,
     * and onMeasure always reports it as the view's width.
     */
    private val maxWidth = ScreenUtils.getScreenWidth().minus(SizeUtils.dp2px(84.0f))
    private val tagHeight = SizeUtils.dp2px(19.0f)
    private val tagSpacing = SizeUtils.dp2px(15.0f)
    private val lineSpacing = SizeUtils.dp2px(5.0f)

    private var sentenceBean: SentenceBean? = null

    private var clickListener: TagClickListener? = null

    fun setClickListener(clickListener: TagClickListener) {
        this.clickListener = clickListener
    }

    fun setSentenceBean(sentenceBean: SentenceBean?) {
        this.sentenceBean = sentenceBean
        val tags = sentenceBean?.tags
        if (!tags.isNullOrEmpty()) {
            for (i in tags.indices) {
                val tag = tags[i]
                // Assumes every child is a TextView; a null child means this bind has more tags
                // than any earlier one.
                var view = getChildAt(i) as TextView?
                if (view == null) {
                    view = TextView(context)
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f)
                    view.setTextColor(Color.parseColor("#99FFFFFF"))
                    view.maxLines = 1
                    view.ellipsize = TextUtils.TruncateAt.END
                    view.setSingleLine()
                    view.gravity = Gravity.CENTER
                    addView(view)
                    view.layoutParams = LayoutParams(-2, tagHeight)
                } else {
                    view.visibility = View.VISIBLE
                    val params = view.layoutParams
                    // Width goes back to wrap content (-2) because onMeasure overwrote it with a
                    // clamped width for the previous text.
                    params.width = -2
                    view.layoutParams = params
                }
                val tagText = String.format("#%s", tag.name)
                view.text = tagText
                ViewClickHelper.setOnClick(view) {
                    clickListener?.onTagClick(tag)
                }
            }
        }
        // A null bean or an empty tag list gives size 0, which hides every existing child.
        val size = tags?.size ?: 0
        val childCount = childCount
        if (childCount > size) {
            for (j in size until childCount) {
                getChildAt(j)?.visibility = View.GONE
            }
        }
    }

    /**
     * 按行排布标签，当前行放不下时换行
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measures the children first so their measuredWidth is available for the row packing
        // below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var currentWidth = 0
        var currentHeight = 0
        val childCount = childCount
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView.visibility == View.VISIBLE) {
                val width = minOf(childView.measuredWidth, maxWidth)
                if (currentWidth == 0) {
                    val params = childView.layoutParams as LayoutParams
                    params.marginStart = 0
                    params.topMargin = currentHeight
                    params.width = width
                    childView.layoutParams = params
                    currentWidth = width
                } else if (currentWidth.plus(width).plus(tagSpacing) <= maxWidth) {
                    val params = childView.layoutParams as LayoutParams
                    params.marginStart = currentWidth.plus(tagSpacing)
                    params.topMargin = currentHeight
                    params.width = width
                    childView.layoutParams = params
                    currentWidth = currentWidth.plus(width).plus(tagSpacing)
                } else {
                    // Each new row moves down by the tag height plus the line spacing.
                    currentHeight = currentHeight.plus(tagHeight).plus(lineSpacing)
                    val params = childView.layoutParams as LayoutParams
                    params.marginStart = 0
                    params.topMargin = currentHeight
                    params.width = width
                    childView.layoutParams = params
                    currentWidth = width
                }
            }
        }
        // Height is the last row's top plus one tag height, so with no visible tags it is still
        // one tag height.
        setMeasuredDimension(maxWidth, currentHeight.plus(tagHeight))
    }

    interface TagClickListener {
        fun onTagClick(tag: TagBean?)
    }
}
