/*
 * LinearLayoutManager that caps how long a smooth scroll may last: the scroll time is computed for
 * at most 3000 px, so a long jump takes about as long as a 3000 px scroll instead of growing with
 * distance.
 */
package tech.quamerel.judourili.ui.other

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class SpeedyLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {

    /**
     * 重写
     *
     * @param recyclerView
     * @param state
     * @param position
     */
    override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
        // A fresh scroller is built per call; with a null recyclerView it is created with a null
        // context.
        val linearSmoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(recyclerView?.context) {
            /**
             * smoothScrollToPosition滚动所使用的时间
             *
             * @param dx
             * @return
             */
            override fun calculateTimeForScrolling(dx: Int): Int {
                // 计算时间所用的距离最多取 3000
                return super.calculateTimeForScrolling(if (dx > 3000) 3000 else dx)
            }
        }
        // The target must be set before starting so the scroller knows which position to stop at;
        // e.g. a 9000 px distance is timed as if it were 3000 px.
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }

}
