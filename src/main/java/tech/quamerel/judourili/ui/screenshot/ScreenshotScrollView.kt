/*
 * Pages the single child of a horizontal scroll view in steps of one app-screen width. During a
 * drag the base class scrolls freely, and onScrollChanged tracks the offset. On release,
 * onTouchEvent picks the current page or one neighbour, and scrollAnimator animates to that page's
 * offset. The listener hears about a page change only after that animation ends. A touch that is
 * released without any move reports onTouchReleased instead.
 */
package tech.quamerel.judourili.ui.screenshot

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import kotlin.math.abs

class ScreenshotScrollView(
        context: Context,
        attrs: AttributeSet
) : HorizontalScrollView(context, attrs, 0) {

    interface PageChangeListener {
        fun onPageChanged(page: Int)
        fun onTouchReleased()
    }

    private var currentPage: Int = 0
    private var scrollPosition: Int = 0
    private var pageCount: Int = 0

    private var dragging: Boolean = false

    private var pageChangeListener: PageChangeListener? = null

    /**
     * The minimum drag distance for changing page, converted from 30dp to pixels once at
     * construction.
     */
    private val flingThreshold = SizeUtils.dp2px(30.0f)

    /**
     * Fixed at construction from the app screen width, not from this view's own width.
     */
    private val pageWidth = ScreenUtils.getAppScreenWidth()

    fun setPageChangeListener(listener: PageChangeListener) {
        pageChangeListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Integer division drops any partial page: a 3240 px child with a 1080 px page width gives
        // 3 pages. At least one child is required.
        pageCount = getChildAt(0).measuredWidth / pageWidth
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollPosition = l
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Multi-pointer gestures are left to the children instead of starting a scroll here.
        if ((ev?.pointerCount ?: 0) > 1) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                // Reset on every DOWN, so a tap with no MOVE counts as a plain release.
                dragging = false
                return super.onTouchEvent(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                dragging = true
                return super.onTouchEvent(ev)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    // Snap to the neighbouring page once the drag passes the threshold
                    val oldPage = currentPage
                    val oldPosition = pageWidth * currentPage
                    // Example with a 1080 px page width, page 1 and a 90 px threshold: an offset
                    // of 1000 gives -80, so the page stays 1; an offset of 980 gives -100, so it
                    // moves to page 0.
                    val absD = scrollPosition - oldPosition
                    if (abs(absD) >= flingThreshold) {
                        if (absD < 0) {
                            // At the first or last page the page index is unchanged, but the view
                            // still snaps back.
                            if (currentPage > 0) {
                                --currentPage
                            }
                        } else {
                            if (currentPage < pageCount - 1) {
                                ++currentPage
                            }
                        }
                    }
                    // This runs even when the page did not change, so short drags spring back to
                    // the page offset.
                    scrollAnimator(scrollPosition, pageWidth * currentPage, oldPage)
                } else {
                    pageChangeListener?.onTouchReleased()
                }
                // UP is consumed without calling super, so the base class's own fling does not
                // run.
                return true
            }
        }
        return super.onTouchEvent(ev)
    }

    private fun scrollAnimator(startX: Int, endX: Int, oldPage: Int) {
        // The animator has no target object; only the update listener moves the view, through
        // scrollTo, over 250 ms.
        ObjectAnimator.ofInt(startX, endX)
                .setDuration(250)
                .apply {
                    addUpdateListener {
                        scrollTo(it.animatedValue as Int, 0)
                    }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {}

                        override fun onAnimationEnd(animation: Animator?) {
                            // Compared against the page captured at release, so a snap back to the
                            // same page fires no callback.
                            if (oldPage != currentPage) {
                                pageChangeListener?.onPageChanged(currentPage)
                            }
                        }

                        override fun onAnimationCancel(animation: Animator?) {}

                        override fun onAnimationStart(animation: Animator?) {}
                    })
                }
                .start()
    }
}
