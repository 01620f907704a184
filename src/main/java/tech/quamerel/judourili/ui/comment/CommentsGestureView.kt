/*
 * Makes a panel that is dragged up and down by touches in a strip at its top and then snaps to one
 * of two positions. At the bottom its translation is 0, and at the top it is lifted by maxHeight.
 * onInterceptTouchEvent takes the gesture from child views once a touch in the strip passes the
 * touch slop. onTouchEvent then moves the panel with the finger and, on release, calls
 * animateToPosition. That method animates translationY, records the new position and notifies the
 * listener, and subclasses can react through onGestureStart and onSlideFinished.
 */
package tech.quamerel.judourili.ui.comment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.RelativeLayout

import androidx.annotation.Keep

import com.blankj.utilcode.util.SizeUtils

import kotlin.math.abs

open class CommentsGestureView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs, 0) {

    // Only touches starting within this top strip drive the drag
    private val topZoneHeight = SizeUtils.dp2px(61f)

    /**
     * How far the view is lifted, in pixels, kept within 0 to maxHeight; translationY is its
     * negative.
     */
    private var translationOffset = 0
    private var topAreaTouched = false
    /**
     * Y of the down event, in view coordinates, that later moves are measured from.
     */
    private var touchY = 0
    /**
     * Stays 0 until setMaxHeight is called, and while it is 0 every drag is clamped to no
     * movement.
     */
    private var maxHeight = 0
    private var draggingDown = false
    /**
     * TYPE_BOTTOM or TYPE_TOP; starts at the bottom and is updated by animateToPosition.
     */
    protected var mPositionType = TYPE_BOTTOM
    private var positionChangeListener: PositionChangeListener? = null
    private var dragging = false
    private var downX = 0f
    private var downY = 0f

    /**
     * Takes the gesture only when it began in the top strip and has moved at least the touch slop
     * on either axis; until then it returns false, so children still get the events.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchY = event.y.toInt()
                topAreaTouched = touchY <= topZoneHeight
                if (!topAreaTouched) {
                    return super.onInterceptTouchEvent(event)
                }

                downX = event.x
                downY = event.y
                dragging = false
            }
            MotionEvent.ACTION_UP -> {
                if (!topAreaTouched) {
                    return super.onInterceptTouchEvent(event)
                }

                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!topAreaTouched) {
                    return super.onInterceptTouchEvent(event)
                }

                dragging = abs(downX - event.x) >= ViewConfiguration.get(context).scaledTouchSlop
                        || abs(downY - event.y) >= ViewConfiguration.get(context).scaledTouchSlop
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when(event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!topAreaTouched) {
                    return super.onTouchEvent(event)
                }

                // Subclass hook, reached only when this view itself receives the down event.
                onGestureStart()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!topAreaTouched) {
                    return super.onTouchEvent(event)
                }

                // With maxHeight 600 and the view at rest, a move 50 px above the down point gives
                // offsetY -50, translationOffset 50 and translationY -50; moving below it clamps
                // the offset at 0.
                val offsetY = event.y.toInt() - touchY
                draggingDown = offsetY > 0
                translationOffset -= offsetY

                if (translationOffset < 0) {
                    translationOffset = 0
                } else if (translationOffset > maxHeight) {
                    translationOffset = maxHeight
                }

                translationY = -translationOffset.toFloat()
            }
            MotionEvent.ACTION_UP -> {
                if (!topAreaTouched) {
                    // Taps outside the strip go through performClick, so click listeners and
                    // accessibility click events still run.
                    performClick()
                    return super.onTouchEvent(event)
                }

                // Snaps by the direction of the last move only: downward goes to the bottom, and
                // anything else, including no movement, goes to the top.
                if (draggingDown) {
                    animateToPosition(TYPE_BOTTOM)
                } else {
                    animateToPosition(TYPE_TOP)
                }
            }
        }

        // Consuming every event keeps the following move and up events coming to this view.
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    @SuppressLint("AnimatorKeep")
    protected fun animateToPosition(position: Int) {
        translationOffset = if (position == TYPE_TOP) {
            maxHeight
        } else {
            0
        }

        val wrapper = ViewWrapper(this)
        // onSlideFinished runs only for a bottom-to-top slide, after its animation ends.
        val finished = mPositionType == TYPE_BOTTOM && position == TYPE_TOP
        // A single target value makes the animator start from the current translation, which it
        // reads through ViewWrapper.
        val animator = ObjectAnimator.ofFloat(wrapper, "translationY", -translationOffset.toFloat())
        animator.duration = 250L
        if (finished) {
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) {

                }

                override fun onAnimationEnd(p0: Animator?) {
                    onSlideFinished()
                }

                override fun onAnimationCancel(p0: Animator?) {

                }

                override fun onAnimationStart(p0: Animator?) {

                }
            })
        }
        animator.start()

        // Position and listener are updated as soon as the animation starts, not when it ends.
        mPositionType = position
        positionChangeListener?.onPositionChanged(position)
    }

    open fun onGestureStart() {}

    open fun onSlideFinished() {}

    @Keep
    private inner class ViewWrapper(private val view: RelativeLayout) {
        fun getTranslationY(): Float {
            return view.translationY
        }

        fun setTranslationY(y: Float) {
            view.translationY = y
        }
    }

    open fun setMaxHeight(height: Int) {
        maxHeight = height
    }

    fun setOnPositionChangeListener(listener: PositionChangeListener) {
        positionChangeListener = listener
    }

    interface PositionChangeListener {
        fun onPositionChanged(position: Int)
    }

    companion object {
        const val TYPE_TOP = 0
        const val TYPE_BOTTOM = 1
    }
}
