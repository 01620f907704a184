/*
 * Shows eight category buttons and reports which one was tapped to a single listener. Each
 * button's index, 0 to 7, goes straight to onHotItemSelected, where SearchGlobalActivity uses it
 * as a pager page index.
 */
package tech.quamerel.judourili.ui.search

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R

class SearchHotView(context: Context, attributeSet: AttributeSet):
    ConstraintLayout(context, attributeSet, 0) {

    /**
     * Taps made before a listener is set are dropped by the null-safe calls.
     */
    private var listener:OnSearchHotListener? = null

    init {
        // The layout is inflated into this view, so the returned view is this view and the ids are
        // found among its children.
        val view = View.inflate(context, R.layout.layout_search_hot, this)

        val type_0View = view.findViewById<TextView>(R.id.tv_search_type_0)
        val type_1View = view.findViewById<TextView>(R.id.tv_search_type_1)
        val type_2View = view.findViewById<TextView>(R.id.tv_search_type_2)
        val type_3View = view.findViewById<TextView>(R.id.tv_search_type_3)
        val type_4View = view.findViewById<TextView>(R.id.tv_search_type_4)
        val type_5View = view.findViewById<TextView>(R.id.tv_search_type_5)
        val type_6View = view.findViewById<TextView>(R.id.tv_search_type_6)
        val type_7View = view.findViewById<TextView>(R.id.tv_search_type_7)

        type_0View.setOnClickListener {
            listener?.onHotItemSelected(0)
        }
        type_1View.setOnClickListener {
            listener?.onHotItemSelected(1)
        }
        type_2View.setOnClickListener {
            listener?.onHotItemSelected(2)
        }
        type_3View.setOnClickListener {
            listener?.onHotItemSelected(3)
        }
        type_4View.setOnClickListener {
            listener?.onHotItemSelected(4)
        }
        type_5View.setOnClickListener {
            listener?.onHotItemSelected(5)
        }
        type_6View.setOnClickListener {
            listener?.onHotItemSelected(6)
        }
        type_7View.setOnClickListener {
            listener?.onHotItemSelected(7)
        }
    }

    /**
     * Replaces any earlier listener, since only one is held.
     */
    fun setSearchHotListener(listener: OnSearchHotListener) {
        this.listener = listener
    }

    interface OnSearchHotListener {
        fun onHotItemSelected(position: Int)
    }
}
