/*
 * Binds each ErrataBean to one list row for ErrataRecordsActivity, showing its content, a state
 * text coloured by state, and a divider hidden on the first row. ViewHolder looks up the three
 * views once per inflated row, and onBindViewHolder fills them from the item each time a row is
 * reused.
 */
package tech.quamerel.judourili.ui.errata

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ErrataBean

class ErrataRecordsItemBinder : ItemViewBinder<ErrataBean, ErrataRecordsItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: ErrataBean) {
        // A null content or state description shows as empty text.
        holder.contentView.text = item.content ?: ""
        holder.stateView.text = item.stateDesc ?: ""
        // Only the exact state "passed" gets the blue colour, and any other or null state gets
        // grey. Both branches set a colour because recycled holders keep the previous one.
        if (item.state != null && item.state == "passed") {
            holder.stateView.setTextColor(Color.parseColor("#7AA2D2"))
        } else {
            holder.stateView.setTextColor(Color.parseColor("#B2B2B2"))
        }
        // Both branches set visibility, so a recycled row never keeps a divider state from another
        // item.
        if (item.firstItem) {
            holder.lineView.visibility = View.GONE
        } else {
            holder.lineView.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_errata_records_item, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val contentView: TextView = itemView.findViewById(R.id.tv_errata_records_content)
        val stateView: TextView = itemView.findViewById(R.id.tv_errata_records_state)
        val lineView: View = itemView.findViewById(R.id.view_errata_records_line)
    }
}
