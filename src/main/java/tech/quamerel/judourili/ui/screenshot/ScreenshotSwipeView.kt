/*
 * Shows two ScreenshotItemView pages stacked in a FrameLayout and swaps them with a vertical slide
 * animation, reusing the same two views for every page. The parity of pageIndex picks which page
 * is current (even means firstPage) and which is hidden below the view; each slide increments it,
 * so the roles alternate. The host registers a PageListener, fills the pages through
 * setCurrentPage and setNextPage, and is told when a swipe finishes, when the next page should be
 * supplied and when an image is clicked. onSizeChanged must run before a slide so that height
 * holds the view's height.
 */
package tech.quamerel.judourili.ui.screenshot

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import tech.quamerel.judourili.model.SentenceBean

class ScreenshotSwipeView : FrameLayout, ImageClickListener {
    private val firstPage = ScreenshotItemView(context)
    private val secondPage = ScreenshotItemView(context)
    private var pageIndex = 0
    private var height = 0f
    private var bottomAlpha: Float = 1f
    /**
     * Off-screen page; it is always the opposite of currentItem, since parity decides both.
     */
    private val hiddenItem: ScreenshotItemView
        get() {
            return if (pageIndex % 2 == 1) firstPage else secondPage
        }
    val currentItem: ScreenshotItemView
        get() {
            return if (pageIndex % 2 == 0) firstPage else secondPage
        }

    private var listener: PageListener? = null

    /**
     * Only firstPage is activated at start, matching pageIndex 0, which makes it current.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs, 0) {
        firstPage.setImageClickListener(this)
        secondPage.setImageClickListener(this)
        addView(firstPage)
        addView(secondPage)
        firstPage.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        secondPage.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        firstPage.activate()
    }

    fun slideToNextPage() {
        // These locals capture the roles before the animation, so the callbacks below keep
        // referring to the old current and old hidden pages even after pageIndex changes.
        val currentItem = currentItem
        val hiddenItem = hiddenItem
        val animator = ObjectAnimator.ofFloat(currentItem, "translationY", 0f, -height)
        animator.duration = 250
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.getAnimatedValue() as Float
                // Keeps the hidden page exactly one height below the current one: with height
                // 1000, value runs from 0 to -1000, so the hidden page moves from 1000 to 0.
                hiddenItem.translationY = height + value
            }
        })
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                currentItem.deactivate()
                hiddenItem.activate()
            }

            override fun onAnimationEnd(animation: Animator?) {
                // Incrementing flips the parity, so the page that slid in becomes currentItem; the
                // old page is then parked at height, below the view.
                pageIndex++
                currentItem.translationY = height
                listener?.onPageSwiped(pageIndex)
                // After 200 ms the old page is paused, the new one is resumed, and the listener is
                // asked for the data of the page after the new one.
                Handler(Looper.getMainLooper()).postDelayed({
                    currentItem.pause()
                    hiddenItem.resume()
                    listener?.onNextPageReady(pageIndex + 1)
                }, 200)
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationRepeat(animation: Animator?) {

            }

        })
        animator.start()
    }

    override fun onImageClick() {
        listener?.onPageClick()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        height = h.toFloat()
        currentItem.translationY = 0f
        hiddenItem.translationY = height
    }

    fun setBottomAlpha(bottomAlpha: Float) {
        // Forwards the value to both pages only when it changes.
        if (this.bottomAlpha != bottomAlpha) {
            this.bottomAlpha = bottomAlpha
            firstPage.setBottomAlpha(bottomAlpha)
            secondPage.setBottomAlpha(this.bottomAlpha)
        }
    }

    fun setDataListener(listener: PageListener) {
        this.listener = listener
    }

    fun setCurrentPage(sentenceBean: SentenceBean) {
        currentItem.setSentenceBean(sentenceBean)
    }

    fun setNextPage(sentenceBean: SentenceBean) {
        // Loads the page that will slide in next.
        hiddenItem.setSentenceBean(sentenceBean)
    }

    fun setDSPIndex(index: Int) {
        firstPage.dspIndex = index
        secondPage.dspIndex = index
    }

    interface PageListener {
        fun onPageSwiped(pageIndex: Int)
        fun onNextPageReady(pageIndex: Int)
        fun onPageClick()
    }
}
