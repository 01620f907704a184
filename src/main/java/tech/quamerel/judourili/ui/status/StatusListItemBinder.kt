/*
 * Connects StatusBean items to a multitype RecyclerView list. Each new row inflates the status
 * item layout. Its holder sets up the embedded content view once, with the binder's type and
 * action listener. Binding a recycled row only passes in the new StatusBean.
 */
package tech.quamerel.judourili.ui.status

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.StatusBean

class StatusListItemBinder(
    private val type: Int,
    private val listener: StatusListItemContentView.OnStatusActionListener?
) : ItemViewBinder<StatusBean, StatusListItemBinder.ViewHolder>() {

    class ViewHolder(itemView: View, type: Int, listener: StatusListItemContentView.OnStatusActionListener?) : RecyclerView.ViewHolder(itemView) {

        private val contentView = itemView.findViewById<StatusListItemContentView>(R.id.view_status_list_item_content)

        /**
         * This runs once per holder rather than on every bind, because the type and listener are
         * fixed for the whole binder.
         */
        init {
            contentView.setType(type)
            contentView.setClickListener(listener)
        }

        fun bind(statusBean: StatusBean) {
            contentView.setStatusBean(statusBean)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = inflater.inflate(R.layout.layout_status_list_item, parent, false)
        return ViewHolder(view, type, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: StatusBean) {
        holder.bind(item)
    }
}
