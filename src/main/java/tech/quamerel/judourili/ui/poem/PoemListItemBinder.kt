/*
 * Binds PoemBean items to rows of a MultiTypeAdapter list and reports row taps to an
 * ItemClickListener. onCreateViewHolder inflates the row layout, and ViewHolder looks up its views
 * once. onBindViewHolder then fills them for each item and hides any field that is null or empty.
 */
package tech.quamerel.judourili.ui.poem

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.PoemBean

class PoemListItemBinder (
        private val clickListener: ItemClickListener
) : ItemViewBinder<PoemBean, PoemListItemBinder.ViewHolder>() {

    /**
     * Holds the row's views so that each bind does not search the layout again.
     */
    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById(R.id.cl_poem_item_container)
        val title: TextView = itemView.findViewById(R.id.tv_poem_list_item_title)
        val dynasty: TextView = itemView.findViewById(R.id.tv_poem_list_item_dynasty)
        val author: TextView = itemView.findViewById(R.id.tv_poem_list_item_author)
        val summary: TextView = itemView.findViewById(R.id.tv_poem_list_item_content)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val v = inflater.inflate(R.layout.layout_poem_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: PoemBean) {
        // Set on every bind because a recycled holder would otherwise still report the item it
        // showed before.
        holder.container.setOnClickListener { clickListener.onItemClick(item) }
        // Each field sets visibility both ways, since a recycled row may have been hidden for an
        // earlier item that lacked that field.
        if (item.title.isNullOrEmpty()) {
            holder.title.visibility = View.GONE
        } else {
            holder.title.visibility = View.VISIBLE
            holder.title.text = item.title
        }

        if (item.dynasty.isNullOrEmpty()) {
            holder.dynasty.visibility = View.GONE
        } else {
            holder.dynasty.visibility = View.VISIBLE
            // The dynasty is wrapped in square brackets, so a dynasty of "Tang" is shown as
            // "[Tang]".
            holder.dynasty.text = String.format("[%s]", item.dynasty)
        }

        if (item.author.isNullOrEmpty()) {
            holder.author.visibility = View.GONE
        } else {
            holder.author.visibility = View.VISIBLE
            holder.author.text = item.author
        }

        if (item.summary.isNullOrEmpty()) {
            holder.summary.visibility = View.GONE
        } else {
            holder.summary.visibility = View.VISIBLE
            holder.summary.text = item.summary
        }
    }

    /**
     * Called with the bound item when its row container is tapped. The parameter type allows null,
     * so implementers check for it.
     */
    interface ItemClickListener {
        fun onItemClick(bean: PoemBean?)
    }
}
