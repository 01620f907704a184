/*
 * Base holder for home rows; translateContent shifts content by x pixels and does nothing by
 * default.
 */
package tech.quamerel.judourili.ui.main.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class HomeViewHolder(itemView: View)
    : RecyclerView.ViewHolder(itemView) {

    open fun translateContent(x: Int) {}
}
