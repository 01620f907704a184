/*
 * Lets the user drag this container's height from a 55dp strip at its top, snapping between 0,
 * 238dp and a maximum given by setMaxHeight. onInterceptTouchEvent claims a gesture only when it
 * starts in that strip and moves past the touch slop. onTouchEvent then resizes the layout params
 * on each move and, on release, picks a position for animateToPosition. animateToPosition animates
 * the height through a reflective wrapper, records the position and notifies the listener. For a
 * collapsed-to-expanded move it also calls onPositionSettled when the animation ends.
 * currentHeight is shared by dragging and animation.
 */
package tech.quamerel.judourili.ui.share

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

/**
 * description: 分享工具容器基类
 */
open class ShareToolContainerSuperView(context: Context, attrs: AttributeSet) :
    RelativeLayout(context, attrs, 0) {

    companion object {
        /**
         * Position codes passed to animateToPosition and reported to PositionChangeListener.
         * POSITION_MIN means a height of 0.
         */
        const val POSITION_MAX = 0
        const val POSITION_EXPANDED = 1
        const val POSITION_MIN = 2
    }

    /**
     * Starts at POSITION_MIN and is updated as soon as an animation starts, not when it ends.
     */
    protected var mPositionType: Int = POSITION_MIN
    /**
     * Height in px that drags adjust from. animateToPosition sets it to the snap height at once,
     * so a following drag starts from there.
     */
    private var currentHeight: Int = 0
    /**
     * True when the latest move went downward (finger y grew), which is the direction that shrinks
     * the view.
     */
    private var expanded: Boolean = false
    private var touchStartX: Float = 0f
    private var touchStartY: Float = 0f
    private var touchStartYPixel: Int = 0
    private var intercepting: Boolean = false
    private var touchInHandle: Boolean = false
    private val touchAreaHeight: Int = SizeUtils.dp2px(55.0f)
    private val expandedHeight: Int = SizeUtils.dp2px(238.0f)
    /**
     * Stays 0 until setMaxHeight is called. Before then, drags clamp to 0 and POSITION_MAX
     * animates to 0.
     */
    private var maxHeight: Int = 0
    private var positionChangeListener: PositionChangeListener? = null

    @SuppressLint("AnimatorKeep")
    protected fun animateToPosition(type: Int) {
        when (type) {
            POSITION_EXPANDED -> {
                currentHeight = expandedHeight
            }
            POSITION_MAX -> {
                currentHeight = maxHeight
            }
            else -> {
                currentHeight = 0
            }
        }
        // With only an end value, ofInt reads the start from ViewWrapper's height getter. Each
        // frame it writes through setHeight, which is found by reflection from the name "height".
        val viewWrapper: ViewWrapper = ViewWrapper(this)
        // Only the collapsed-to-expanded transition notifies subclasses once the animation
        // finishes.
        val needPostRun: Boolean = (mPositionType == POSITION_MIN && type == POSITION_EXPANDED)
        val objectAnimator: ObjectAnimator = ObjectAnimator.ofInt(viewWrapper, "height", currentHeight)
        objectAnimator.setDuration(250)
        if (needPostRun) {
            objectAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    this@ShareToolContainerSuperView.onPositionSettled()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }
            })
        }
        objectAnimator.start()
        // Set right after start, so mPositionType and the listener report the target while the
        // view is still animating.
        mPositionType = type
        positionChangeListener?.onPositionChanged(type)
    }

    /**
     * 从收起状态展开后回调，供子类重写
     */
    open fun onPositionSettled() {
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                // Touches below the top 55dp strip go to the normal intercept handling, so
                // children still receive them.
                touchStartYPixel = ev!!.y.toInt()
                touchInHandle = touchStartYPixel <= touchAreaHeight
                if (!touchInHandle) {
                    return super.onInterceptTouchEvent(ev)
                }
                touchStartX = ev!!.x
                touchStartY = ev!!.y
                intercepting = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!touchInHandle) {
                    return super.onInterceptTouchEvent(ev)
                }
                val moveX: Float = Math.abs(touchStartX - ev!!.x)
                val touchSlop: Float = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
                val moveY: Float = Math.abs(touchStartY - ev!!.y)
                // Intercepts once the finger has moved at least the touch slop on either axis;
                // onTouchEvent then handles the drag.
                intercepting = (moveX >= touchSlop || moveY >= touchSlop)
            }
            MotionEvent.ACTION_UP -> {
                if (!touchInHandle) {
                    return super.onInterceptTouchEvent(ev)
                }
                // Reset so the next gesture starts without intercepting.
                intercepting = false
            }
        }
        return intercepting
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!touchInHandle) {
                    return super.onTouchEvent(event)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!touchInHandle) {
                    return super.onTouchEvent(event)
                }
                // Delta from the previous move, because touchStartYPixel is advanced each time. A
                // 10px downward move lowers currentHeight by 10 before it is clamped to
                // 0..maxHeight.
                val move: Int = event!!.y.toInt() - touchStartYPixel
                expanded = move > 0
                currentHeight -= move
                touchStartYPixel = event.y.toInt()
                if (currentHeight < 0) {
                    currentHeight = 0
                } else if (currentHeight > maxHeight) {
                    currentHeight = maxHeight
                }
                // While dragging, the height is set directly on the layout params, with no
                // animator involved.
                layoutParams.height = currentHeight
                requestLayout()
            }
            MotionEvent.ACTION_UP -> {
                if (!touchInHandle) {
                    performClick()
                    return super.onTouchEvent(event)
                }
                // Snap choice, for example: below 238dp, moving down goes to MIN and moving up to
                // EXPANDED. At or above 238dp, moving down goes to EXPANDED and moving up to MAX.
                if (currentHeight < expandedHeight) {
                    if (expanded) {
                        animateToPosition(POSITION_MIN)
                    } else {
                        animateToPosition(POSITION_EXPANDED)
                    }
                } else {
                    if (expanded) {
                        animateToPosition(POSITION_EXPANDED)
                    } else {
                        animateToPosition(POSITION_MAX)
                    }
                }
            }
        }
        // Strip gestures and any action other than down, move or up are consumed here.
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    fun setMaxHeight(height: Int) {
        maxHeight = height
    }

    fun setOnPositionChangeListener(listener: PositionChangeListener) {
        positionChangeListener = listener
    }

    interface PositionChangeListener {
        fun onPositionChanged(type: Int)
    }

    @Keep
    private class ViewWrapper(private val target: RelativeLayout) {
        val height: Int
            get() {
                return target.layoutParams.height }

        fun setHeight(height: Int) {
            target.layoutParams.height = height
            target.requestLayout()
        }
    }
}
