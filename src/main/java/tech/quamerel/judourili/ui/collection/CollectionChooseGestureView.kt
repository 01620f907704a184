/*
 * A LinearLayout that turns a vertical touch drag into a downward drag distance and sends it to
 * the registered GestureListener. ACTION_DOWN records where the drag starts, and ACTION_MOVE and
 * ACTION_UP report half the downward offset, never below zero.
 */
package tech.quamerel.judourili.ui.collection

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import kotlin.math.max

/**
 * 收藏列表手势处理View
 **/
class CollectionChooseGestureView(context: Context, attrs: AttributeSet)
    : LinearLayout(context, attrs, 0) {

    interface GestureListener {
        fun onDragEnd(distance: Float)
        fun onDragMove(distance: Float)
    }

    /**
     * Stored in raw screen pixels, truncated to Int, and set only on ACTION_DOWN.
     */
    private var startY: Int = 0

    private var listener: GestureListener? = null

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return true
        }
        when (event.actionMasked) {
            (MotionEvent.ACTION_DOWN) -> {
                startY = event.rawY.toInt()
            }
            (MotionEvent.ACTION_MOVE) -> {
                // For example, a start of 400 with rawY 500 gives 50, while rawY 300 gives -50,
                // which is clamped to 0, so upward drags report 0.
                val scrollY = max(0f, (event.rawY.toInt() - startY) * 0.5f)
                listener?.onDragMove(scrollY)
            }
            (MotionEvent.ACTION_UP) -> {
                val scrollY = max(0f, (event.rawY.toInt() - startY) * 0.5f)
                listener?.onDragEnd(scrollY)
            }
        }
        // Every event is consumed, so the view keeps receiving the gesture after ACTION_DOWN.
        // ACTION_CANCEL triggers no callback.
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    fun setListener(listener: GestureListener) {
        this.listener = listener
    }

}
