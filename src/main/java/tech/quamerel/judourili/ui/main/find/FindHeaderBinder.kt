/*
 * Shows the date and weekday strings of a FindBean in a section header row, with the binder
 * passing each item straight to the holder's bind.
 */
package tech.quamerel.judourili.ui.main.find

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FindBean

class FindHeaderBinder : ItemViewBinder<FindBean, FindHeaderBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: FindBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_find_header, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val dateView = itemView.findViewById<TextView>(R.id.tv_find_header_date)
        private val weekView = itemView.findViewById<TextView>(R.id.tv_find_section_header_week)
        /**
         * Last bound item, from which both labels take their text.
         */
        private var bean: FindBean? = null

        fun bind(bean: FindBean?) {
            this.bean = bean
            // A null bean or null strings become empty text, so a recycled row never keeps the
            // previous item's date or week.
            dateView.text = this.bean?.dateString ?: ""
            weekView.text = this.bean?.weekString ?: ""
        }
    }
}
