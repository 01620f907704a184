/*
 * Lets the user drag the layout's first RecyclerView child sideways, moving it with growing
 * resistance and reporting a pull-to-refresh state to a listener. onInterceptTouchEvent takes over
 * a mostly horizontal move when the flag for that direction is true. onTouchEvent then adds up the
 * offset, moves the list and maps a rightward offset to normal, next or loading. On release,
 * animateBack slides the list home and, if the pull reached a quarter of the width, stays in
 * loading until finishRefresh is called. onMeasure must run before dragging so that the list,
 * midWidth and threshold are set.
 */
package tech.quamerel.judourili.ui.main.home

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class HorizontalRefreshLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs, 0) {

    interface RefreshListener {
        fun onRefreshStateChanged(state: Int)
    }

    /**
     * Only an explicit true counts for these flags; null and false behave the same in every check.
     */
    var canScrollLeft: Boolean? = null
    var canScrollRight: Boolean? = null

    var listener: RefreshListener? = null

    companion object {
        val HORIZONTAL_REFRESH_REFRESH_STATE_NORMAL = 0
        val HORIZONTAL_REFRESH_REFRESH_STATE_NEXT = 1
        val HORIZONTAL_REFRESH_REFRESH_STATE_LOADING = 2
    }

    private var midWidth = 0

    private var downX = 0

    private var downY = 0

    private var lastX = 0

    private var lastY = 0

    private var refreshing = false

    private var refreshState = HORIZONTAL_REFRESH_REFRESH_STATE_NORMAL

    private var recyclerView: RecyclerView? = null

    private var offset = 0f

    private var threshold = 0

    /**
     * Clears the loading latch set in animateBack, so that the next pull can start another
     * refresh.
     */
    fun finishRefresh() {
        refreshing = false
        setRefreshState(HORIZONTAL_REFRESH_REFRESH_STATE_NORMAL)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val x = event?.x?.toInt() ?: 0
        val y = event?.y?.toInt() ?: 0
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                performClick()

                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                // For example, with a width of 1000 (midWidth 500) and an offset of 250, a 10 px
                // move adds 10 * (1 - 0.5) * 0.6 = 3.
                val diff = x - lastX
                lastX = x
                lastY = y

                // Drag resistance grows as the offset approaches half the width
                offset += (diff * (1 - abs(offset / midWidth)) * 0.6).toFloat()

                // When only one direction is allowed, an offset pointing the other way is snapped
                // back to zero.
                if (canScrollLeft == true && canScrollRight != true && offset > 0 ||
                        canScrollRight == true && canScrollLeft != true && offset < 0) {
                    offset = 0f
                }

                recyclerView?.translationX = offset

                // A negative offset leaves the refresh state unchanged; only rightward pulls drive
                // it.
                if (offset >= 0) {
                    when {
                        refreshing -> setRefreshState(HORIZONTAL_REFRESH_REFRESH_STATE_LOADING)
                        offset < threshold -> setRefreshState(HORIZONTAL_REFRESH_REFRESH_STATE_NORMAL)
                        else -> setRefreshState(HORIZONTAL_REFRESH_REFRESH_STATE_NEXT)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lastX = 0
                downX = 0
                lastY = 0
                downY = 0

                // The offset is kept until the animation ends, so animateBack can still judge how
                // far the pull went.
                animateBack()
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        val x = event?.x?.toInt() ?: 0
        val y = event?.y?.toInt() ?: 0
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                lastX = x

                downY = y
                lastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                val diffX = x - downX
                val diffY = y - downY

                // The start point moves on every event, so diffX and diffY are per-event deltas,
                // not the distance from the first touch.
                downX = x
                lastX = x

                downY = y
                lastY = y

                if (abs(diffX) > abs(diffY)) {
                    if (diffX > 0) {
                        if (canScrollRight == true) {
                            return true
                        }
                    }
                    if (diffX < 0) {
                        if (canScrollLeft == true) {
                            return true
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                downX = 0
                downY = 0
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    /**
     * The listener fires only on a real change, so repeated moves within the same band send no
     * duplicate calls.
     */
    private fun setRefreshState(state: Int) {
        if (refreshState != state) {
            refreshState = state
            listener?.onRefreshStateChanged(refreshState)
        }
    }

    /**
     * The first RecyclerView child is cached once and never looked up again.
     */
    private fun findRecyclerView() {
        if (recyclerView == null) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child is RecyclerView) {
                    recyclerView = child
                    return
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        findRecyclerView()

        midWidth = measuredWidth / 2
        // For example, a width of 1080 gives midWidth 540 and a refresh threshold of 270.
        threshold = measuredWidth / 4
    }

    private fun animateBack() {
        val animation = recyclerView?.animate()?: return
        animation.run {
            duration = 150

            setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) = Unit

                override fun onAnimationEnd(animation: Animator?) {
                    // The pull starts loading only if it was rightward, reached the threshold and
                    // no refresh is already running.
                    if (offset >= 0 && !refreshing && offset >= threshold) {
                        refreshing = true
                        setRefreshState(HORIZONTAL_REFRESH_REFRESH_STATE_LOADING)
                    }

                    offset = 0f
                }

                override fun onAnimationCancel(animation: Animator?) = Unit

                override fun onAnimationStart(animation: Animator?) = Unit
            })

            translationX(0f).start()
        }
    }
}
