/*
 * Binds each BuzzwordBean to a list row showing its title and, when present, its summary. Taps on
 * the row container go to the ClickListener, which BuzzwordListActivity supplies.
 */
package tech.quamerel.judourili.ui.buzzword

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.BuzzwordBean

class BuzzwordListItemBinder(
    private val clickListener: ClickListener
) : ItemViewBinder<BuzzwordBean, BuzzwordListItemBinder.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout =
            itemView.findViewById(R.id.cl_buzzword_item_container)
        val titleView: TextView = itemView.findViewById(R.id.tv_buzzword_list_item_title)
        val summaryView: TextView = itemView.findViewById(R.id.tv_buzzword_list_item_summary)
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        val itemView = inflater.inflate(R.layout.layout_buzzword_list_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: BuzzwordBean) {
        // The listener is replaced on every bind so a recycled row reports the item it now shows.
        holder.container.setOnClickListener { clickListener.onItemClick(item) }
        holder.titleView.text = item.title
        // Visibility is set in both branches because a recycled holder may still be hidden from an
        // earlier item that had no summary.
        if (item.summary.isNullOrEmpty()) {
            holder.summaryView.visibility = View.GONE
        } else {
            holder.summaryView.visibility = View.VISIBLE
            holder.summaryView.text = item.summary
        }
    }

    interface ClickListener {
        /**
         * The parameter is nullable, though this binder always passes its non-null item.
         */
        fun onItemClick(bean: BuzzwordBean?)
    }
}
