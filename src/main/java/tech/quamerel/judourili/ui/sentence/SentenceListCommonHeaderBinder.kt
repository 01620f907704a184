/*
 * Binds the list header item, giving its view the height headerHeight plus tabHeight and reporting
 * taps on it through HeaderTouchListener. The touch handler records where a press starts and, on
 * release or cancel, reports the point only if the finger moved no more than the system touch slop
 * on both axes. It always returns false, so the view and the list still receive the events and
 * scrolling keeps working.
 */
package tech.quamerel.judourili.ui.sentence

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.HeaderBean
import kotlin.math.abs

class SentenceListCommonHeaderBinder(
    private val listener: HeaderTouchListener?
) : ItemViewBinder<HeaderBean, SentenceListCommonHeaderBinder.ViewHolder>() {

    interface HeaderTouchListener {
        fun onHeaderTouchUp(x: Float, y: Float)
    }

    class ViewHolder(
        itemView: View,
        private val listener: HeaderTouchListener?
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set on ACTION_DOWN and read on the following up or cancel event.
         */
        private var touchDownX = 0f
        private var touchDownY = 0f

        init {
            itemView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    when (event?.action) {
                        MotionEvent.ACTION_DOWN -> {
                            touchDownX = event.x
                            touchDownY = event.y
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            val upX = event.x
                            val upY = event.y
                            // 只响应单击事件，不要响应滑动事件
                            val touchSlop = ViewConfiguration.get(itemView.context).scaledTouchSlop
                            // For example, with a slop of 16, a 10 px move is reported as a tap
                            // and a 20 px drag is not.
                            if (abs(touchDownX - upX) <= touchSlop && abs(touchDownY - upY) <= touchSlop) {
                                listener?.onHeaderTouchUp(upX, upY)
                            }
                        }
                    }
                    return false
                }
            })
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, item: HeaderBean) {
        val layoutParams = holder.itemView.layoutParams
        // The header item covers the header and the tab strip, so it matches the area the host
        // draws over.
        layoutParams.height = item.headerHeight + item.tabHeight
        holder.itemView.layoutParams = layoutParams
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(
            inflater.inflate(R.layout.layout_sentence_list_common_header, parent, false),
            listener
        )
    }
}
