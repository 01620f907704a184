/*
 * Lays out one fixed-size ShareToolItemView per tool type in a row and reports a tap as that
 * item's type code to the registered listener.
 */
package tech.quamerel.judourili.ui.share

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.util.onClick

class ShareToolView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {
    private var clickListener: ShareToolClickListener? = null
    interface ShareToolClickListener {
        fun onToolClick(type: Int)
    }

    fun setOnClickListener(clickListener: ShareToolClickListener) {
        this.clickListener = clickListener
    }

    /**
     * Items are appended without removing earlier ones, so calling this twice adds a second set.
     */
    fun setToolTypes(toolTypes: List<Int>) {
        val itemWidth = SizeUtils.dp2px(64f)
        val itemMargin = SizeUtils.dp2px(12f)
        // Each item is 64dp square, and every item after the first gets a 12dp start margin. For
        // example, three types take 3×64 + 2×12 = 216dp in total.
        toolTypes.forEachIndexed { index, type ->
            val itemView = ShareToolItemView(context, null)
            itemView.setToolType(type)
            addView(itemView)
            itemView.onClick {
                // Each click handler captures its own type, and the listener is read at click
                // time, so it may be set after the items are built.
                clickListener?.onToolClick(type)
            }
            val params = LayoutParams(itemWidth, itemWidth)
            if (index != 0) {
                params.marginStart = itemMargin
            }
            itemView.layoutParams = params
        }
    }
}
