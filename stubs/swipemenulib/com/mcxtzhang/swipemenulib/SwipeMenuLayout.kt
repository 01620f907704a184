// Stand-in for mcxtzhang SwipeDelMenuLayout (not served by any registry): a row whose first child is the content
// and whose other children are menu buttons laid out to its right; a leftward swipe scrolls them into view (open
// when released past half their width), a tap elsewhere or touching another row closes it.
package com.mcxtzhang.swipemenulib

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

/**
 * The attrs are only handed on to ViewGroup, and none of the library's own XML attributes are
 * read. The mcxtzhang SwipeMenuLayout reads swipeEnable, ios and leftSwipe from them, but here
 * swiping is always enabled and the menu always opens by a leftward swipe.
 */
class SwipeMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ViewGroup(context, attrs, defStyle) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var menuWidth = 0
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var swiping = false
    private var animator: ValueAnimator? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount == 0) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val content = getChildAt(0)
        measureChild(content, widthMeasureSpec, heightMeasureSpec)
        val height = content.measuredHeight
        menuWidth = 0
        for (i in 1 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams
            val w = if (lp.width >= 0) MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
            else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            child.measure(w, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            if (child.visibility != GONE) menuWidth += child.measuredWidth
        }
        setMeasuredDimension(resolveSize(content.measuredWidth + paddingLeft + paddingRight, widthMeasureSpec),
            height + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val w = if (i == 0) width - paddingLeft - paddingRight else child.measuredWidth
            child.layout(x, paddingTop, x + w, paddingTop + child.measuredHeight)
            x += w
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            if (opened !== this) opened?.smoothClose()
            animator?.cancel()
            downX = ev.rawX
            downY = ev.rawY
            lastX = ev.rawX
            swiping = false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_MOVE && !swiping &&
            abs(ev.rawX - downX) > touchSlop && abs(ev.rawX - downX) > abs(ev.rawY - downY)
        ) {
            swiping = true
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        // a tap on the open row's content closes the menu instead of clicking the content
        if (ev.actionMasked == MotionEvent.ACTION_UP && !swiping && scrollX > 0 && ev.x + scrollX < width) {
            smoothClose()
            return true
        }
        return swiping
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!swiping && abs(ev.rawX - downX) > touchSlop) {
                    swiping = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (swiping) scrollTo((scrollX + (lastX - ev.rawX).toInt()).coerceIn(0, menuWidth), 0)
                lastX = ev.rawX
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (scrollX > menuWidth / 2) smoothOpen() else smoothClose()
                swiping = false
            }
        }
        lastX = ev.rawX
        return true
    }

    private fun smoothTo(x: Int) {
        animator?.cancel()
        animator = ValueAnimator.ofInt(scrollX, x).apply {
            duration = 200
            addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
            start()
        }
        opened = if (x > 0) this else if (opened === this) null else opened
    }

    fun smoothOpen() = smoothTo(menuWidth)

    fun smoothClose() = smoothTo(0)

    /** Closes the menu at once, without animation. */
    fun quickClose() {
        animator?.cancel()
        scrollTo(0, 0)
        if (opened === this) opened = null
    }

    override fun onDetachedFromWindow() {
        if (opened === this) opened = null
        super.onDetachedFromWindow()
    }

    private companion object {
        var opened: SwipeMenuLayout? = null
    }
}
