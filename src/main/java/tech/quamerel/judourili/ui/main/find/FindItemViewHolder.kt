/*
 * Base holder for find item rows: it shows the item's title and, where the layout has a content
 * container, forwards taps with the bound item's schemeUrl to the listener.
 */
package tech.quamerel.judourili.ui.main.find

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.ViewClickHelper
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FindBean

open class FindItemViewHolder(itemView: View, val listener: FindActionListener?) : RecyclerView.ViewHolder(itemView) {
    private val titleView = itemView.findViewById<TextView>(R.id.tv_find_item_header_title)
    protected val contentContainer: ConstraintLayout? = itemView.findViewById<ConstraintLayout>(R.id.cl_find_item_content_container)
    /**
     * Subclasses can read it, but only bind sets it. The click handler reads it at tap time, so it
     * sees the last bound item.
     */
    protected var bean: FindBean? = null
        private set

    init {
        contentContainer?.also {
            ViewClickHelper.setOnClick(it) {
                listener?.onSubjectClick(bean?.schemeUrl)
            }
        }
    }

    open fun bind(bean: FindBean?) {
        this.bean = bean
        titleView.text = bean?.titleString ?: ""
    }
}
