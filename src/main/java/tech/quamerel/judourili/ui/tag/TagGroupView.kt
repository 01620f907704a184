/*
 * Lays out a list of TagBean names as clickable text chips that run left to right and wrap onto
 * new rows, and the view is always measured as wide as the screen. setTags creates or reuses one
 * TextView per tag by child index and hides any leftover children. onMeasure then turns each
 * visible child's measured width into start and top margins, which FrameLayout uses to place the
 * child, and sizes the view to the rows it used. Clicks travel by index through notifyClick, which
 * looks the tag up in the list most recently passed to setTags.
 */
package tech.quamerel.judourili.ui.tag

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.TagBean

class TagGroupView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs, 0) {

    /**
     * Receives the tag at the clicked chip's index; only one listener is held at a time.
     */
    interface OnTagClickListener {
        fun onTagClick(tagBean: TagBean?)
    }

    /**
     * Serves as both the row-wrapping limit and the measured width; it is read once at
     * construction.
     */
    private var screenWidth: Int = ScreenUtils.getScreenWidth()
    private val verticalPadding: Int = SizeUtils.dp2px(20f)
    private val horizontalPadding: Int = SizeUtils.dp2px(20f)
    private val tagSpacing: Int = SizeUtils.dp2px(10f)
    private val tagHeight: Int = SizeUtils.dp2px(30f)
    private val tagPadding: Int = SizeUtils.dp2px(15f)
    private var tags: List<TagBean>? = null
    private var clickListener: OnTagClickListener? = null

    fun setClickListener(clickListener: OnTagClickListener) {
        this.clickListener = clickListener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        val childCount = childCount
        // width is the running right edge of the current row and line is the 1-based row number.
        var width = 0
        var line = 1
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.VISIBLE) {
                continue
            }
            val childWidth = child.measuredWidth
            if (width == 0) {
                width += horizontalPadding
            } else {
                width += tagSpacing
            }
            width += childWidth
            //如果放不下了，开始新行
            if (width > screenWidth - horizontalPadding) {
                // The child starts a new row at horizontalPadding. Example with 20dp padding, 10dp
                // spacing, a 360dp screen and 100dp chips: the right edges are 120, 230 and 340,
                // which is not over 340 and so fits; the next would reach 450, so the fourth chip
                // moves to row 2 with start margin 20 and top margin 20 + 40 = 60.
                width = horizontalPadding + childWidth
                line++
            }
            val layoutParams = child.layoutParams as LayoutParams
            layoutParams.marginStart = width - childWidth
            layoutParams.topMargin = verticalPadding + (line - 1) * (tagHeight + tagSpacing)
            child.layoutParams = layoutParams
            // Recomputed for each visible child, so it ends up reflecting the last row: two rows
            // of 30dp tags give 40 + 10 + 60 = 110dp. With no visible children the view measures
            // zero tall.
            height = verticalPadding * 2 + (line - 1) * tagSpacing + line * tagHeight
        }
        setMeasuredDimension(screenWidth, height)
    }

    fun setTags(tags: List<TagBean>) {
        this.tags = tags
        val size = this.tags!!.size
        for (i in 0 until size) {
            val tagBean: TagBean = this.tags!![i]
            var child: TextView?
            if (getChildAt(i) == null) {
                child = TextView(context)
                child.setTextColor(Color.parseColor("#666666"))
                child.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                child.setPadding(tagPadding, 0, tagPadding, 0)
                child.setBackgroundResource(R.drawable.bg_tag_list_tag_normal)
                child.gravity = Gravity.CENTER
                addView(child)
                child.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tagHeight)
                // The listener captures the position, not the tag, so a reused view reports
                // whichever tag sits at that index after later setTags calls.
                val index: Int = i
                child.setOnClickListener(View.OnClickListener { notifyClick(index) })
            } else {
                child = getChildAt(i) as TextView?
                child?.visibility = View.VISIBLE
            }
            var name: String? = tagBean.name
            if (name == null) {
                name = ""
            }
            child?.text = name
        }
        val childCount = childCount
        // Children left over from a longer earlier list are set to GONE rather than removed, so
        // onMeasure skips them and later calls can reuse them.
        if (childCount > size) {
            for (i in size until childCount) {
                val view: View? = getChildAt(i)
                view?.visibility = View.GONE
            }
        }
    }

    private fun notifyClick(index: kotlin.Int) {
        // Nothing is reported if no tags are set or the index falls outside the current list.
        if (tags == null || tags!!.isEmpty()) {
            return
        }
        if (index >= tags!!.size) {
            return
        }
        val tagBean: TagBean? = tags!![index]
        clickListener?.onTagClick(tagBean)
    }

}
