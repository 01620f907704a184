/*
 * A horizontal segmented selector. setTitles adds one centered TextView per title, and the first
 * measure pass with titles splits the width, less a 4dp inset, evenly among the slots. That pass
 * sizes every label and the highlight bar. The bar is a child view whose start margin marks the
 * selected slot: setIndex moves it at once, while a tap on a label goes through animateToIndex,
 * which slides it over 200 ms and then reports the index to the listener. Labels are found again
 * by tag, so setTitles has to run before setIndex or any tap. itemWidth is computed only while it
 * is zero, so later width changes keep the first slot width.
 */
package tech.quamerel.judourili.ui.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.Keep
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.ViewClickHelper

class SegmentControlView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * Zero-based selected slot; its label carries tag index + 1, and the bar's start margin is 2dp
     * + index * itemWidth.
     */
    private var index: Int = 0
    private var titles: List<String>? = null

    /**
     * Slot width in px. It stays 0 until onMeasure runs with titles, so until then every index
     * puts the bar at the 2dp inset.
     */
    private var itemWidth = 0
    private var clickListener: SegmentClickListener? = null

    /**
     * Added in init, before any label, so the FrameLayout draws it beneath the titles.
     */
    private var barView: View = View(context)
    
    init {
        setBackgroundResource(R.drawable.bg_segment_container_view)

        barView.setBackgroundResource(R.drawable.bg_segment_bar_view)
        addView(barView)

        // Width 0 keeps the bar invisible until onMeasure gives it itemWidth; the 2dp margins
        // match the 4dp subtracted from the content width.
        val layoutParams = LayoutParams (0, LayoutParams.MATCH_PARENT)
        layoutParams.marginStart = SizeUtils.dp2px(2f)
        layoutParams.topMargin = SizeUtils.dp2px(2f)
        layoutParams.bottomMargin = SizeUtils.dp2px(2f)
        barView.layoutParams = layoutParams
    }

    fun setClickListener(listener: SegmentClickListener) {
        this.clickListener = listener
    }

    /**
     * Switches the bold label and jumps the bar with no animation and no listener call; passing
     * the current index does nothing.
     */
    fun setIndex(value: Int) {
        if (this.index != value) {
            // 还原之前的选项文字样式
            val previousSelectedView = this.findViewWithTag<TextView>(this.index + 1)
            previousSelectedView.setTypeface(null, Typeface.NORMAL)

            this.index = value
            val currentSelectedView = this.findViewWithTag<TextView>(this.index + 1)
            currentSelectedView.setTypeface(null, Typeface.BOLD)
            val layoutParams = barView.layoutParams as LayoutParams
            // With itemWidth 100 and value 2, the bar starts at 2dp + 200 px.
            layoutParams.marginStart = SizeUtils.dp2px(2f) + this.index * this.itemWidth
            barView.layoutParams = layoutParams
        }
    }

    fun setTitles(value: List<String>) {
        this.titles = value

        value.forEach { title ->
            val textView = TextView(context)
            // Position plus one is the key that setIndex, animateToIndex and onMeasure pass to
            // findViewWithTag.
            textView.tag = value.indexOf(title) + 1

            // 初始化文字样式
            textView.gravity = Gravity.CENTER
            textView.includeFontPadding = false
            textView.setTextColor(Color.parseColor("#0B141F"))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            textView.text = title
            addView(textView)

            // 初始化选中文字
            if (value.indexOf(title) == this.index) {
                textView.setTypeface(null, Typeface.BOLD)
            } else {
                textView.setTypeface(null, Typeface.NORMAL)
            }

            // Taps animate the bar and notify the listener only after the slide ends.
            ViewClickHelper.setOnClick(textView) { _ ->
                animateToIndex(value.indexOf(title))
            }

            // Zero width until onMeasure assigns itemWidth and the slot's start margin.
            val lp = LayoutParams(0, LayoutParams.MATCH_PARENT)
            textView.layoutParams = lp
        }
    }

    @Keep
    class ViewWrapper(var target: View) {
        var marginStart: Int
            get() = (target.layoutParams as LayoutParams).marginStart
            set(value) {
                val lp = target.layoutParams as LayoutParams
                lp.marginStart = value
                target.layoutParams = lp
                target.requestLayout()
            }
    }

    /**
     * The base pass runs first so measuredWidth is known before the slots are derived from it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        titles?.let { ts ->
            if (ts.isNotEmpty() && itemWidth <= 0) {
                // 计算宽度
                val contentWidth = measuredWidth - SizeUtils.dp2px(4f)
                // For example, if measuredWidth minus SizeUtils.dp2px(4f) is 300 and there are 3 titles,
                // each item is 100 wide, with the remainder dropped.
                itemWidth = contentWidth / ts.size

                val barLayoutParams = barView.layoutParams as LayoutParams
                barLayoutParams.marginStart = SizeUtils.dp2px(2f) + this.index * itemWidth
                barLayoutParams.width = itemWidth
                barView.layoutParams = barLayoutParams

                // 更新所有titleView
                ts.forEach { title ->
                    val index = ts.indexOf(title)
                    val titleView: TextView = this.findViewWithTag(index + 1)
                    val lp = titleView.layoutParams as LayoutParams
                    lp.width = itemWidth
                    // The FrameLayout stacks children at the start, so start margins lay the
                    // labels side by side, using the same formula as the bar.
                    lp.marginStart = SizeUtils.dp2px(2f) + itemWidth * index
                    titleView.layoutParams = lp
                }
            }
        }
    }

    private fun animateToIndex(newIndex: Int) {
        // Tapping the selected label neither animates nor notifies.
        if (this.index == newIndex) return

        val previousSelectedView = this.findViewWithTag<TextView>(this.index + 1)
        previousSelectedView.setTypeface(null, Typeface.NORMAL)
        this.index = newIndex
        val currentSelectedView = this.findViewWithTag<TextView>(this.index + 1)
        currentSelectedView.setTypeface(null, Typeface.BOLD)

        val newMarginStart = SizeUtils.dp2px(2f) + this.index * this.itemWidth
        // With no start value given, the animator reads the bar's current margin through the
        // getter and slides from there.
        val animator = ObjectAnimator.ofInt(ViewWrapper(barView), "marginStart", newMarginStart)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                // Reads the field when the slide ends, so it reports whatever index holds at that
                // moment.
                clickListener?.onIndexSelected(index)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        animator.setDuration(200).start()
    }

    interface SegmentClickListener {
        fun onIndexSelected(index: Int)
    }
}
